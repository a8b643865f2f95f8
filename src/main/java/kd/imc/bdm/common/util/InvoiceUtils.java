/*
 * Groups invoice type codes into fixed lists and answers membership tests against them. Some codes
 * appear in more than one list; electronic normal, for instance, is in both the normal and the
 * electronic groups. It also builds invoice filters by code and number, and loads an invoice or a
 * country, throwing MsgException with a localized message when nothing is found. Further helpers
 * compute the remaining red-offset unit price, cut remarks by character count, and read the
 * remark-cut and long-price switches.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.exception.MsgException;

/**
 * 发票类型判断与发票常用查询
 */
public class InvoiceUtils {

    /** 税控普票：纸质普票、电子普票、卷票 */
    private static final List<String> NORMAL_TYPES = Arrays.asList(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
            InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode());

    /** 税控专票：纸质专票、电子专票 */
    private static final List<String> SPECIAL_TYPES = Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
            InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());

    /** 数电票：普票、专票 */
    private static final List<String> ALL_E_TYPES = Arrays.asList(InvoiceType.ALL_E_NORMAL.getTypeCode(),
            InvoiceType.ALL_E_SPECIAL.getTypeCode());

    /** 税控电子票 */
    private static final List<String> ETC_TYPES = Arrays.asList(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
            InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());

    /** 税控纸质票 */
    private static final List<String> PAPER_TYPES = Arrays.asList(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
            InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(),
            InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode(), "006");

    /** 数电机动车发票（纸质、电子） */
    private static final List<String> ALL_E_VEHICLE_TYPES = Arrays.asList(
            InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode(), InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode());

    /** 二手车发票：税控二手车销售统一发票、数电二手车发票 */
    private static final List<String> USED_CAR_TYPES = Arrays.asList("006",
            InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode());

    /** 身份证类证件默认国籍：中国 */
    private static final List<String> CHINA_CARD_TYPES = Arrays.asList("201", "208", "210", "213", "237");

    /**
     * Returns the shared list itself. Arrays.asList lists throw UnsupportedOperationException on
     * add or remove.
     */
    public static List<String> getNormalInvoiceType() {
        return NORMAL_TYPES;
    }

    public static List<String> getSpecialInvoiceType() {
        return SPECIAL_TYPES;
    }

    public static List<String> getAllEInvoiceType() {
        return ALL_E_TYPES;
    }

    /**
     * A null type is not contained in any list, so each of these membership checks returns false
     * for null.
     */
    public static boolean isNormalInvoice(String invoiceType) {
        return NORMAL_TYPES.contains(invoiceType);
    }

    public static boolean isSpecialInvoice(String invoiceType) {
        return SPECIAL_TYPES.contains(invoiceType);
    }

    public static boolean isAllEInvoice(String invoiceType) {
        return ALL_E_TYPES.contains(invoiceType);
    }

    public static boolean isAllESpecialInvoice(String invoiceType) {
        return InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType);
    }

    public static boolean isEtcInvoice(String invoiceType) {
        return ETC_TYPES.contains(invoiceType);
    }

    public static boolean isPaperInvoice(String invoiceType) {
        return PAPER_TYPES.contains(invoiceType);
    }

    /**
     * 机动车发票（税控机动车、数电机动车）
     */
    public static boolean isVehicleInvoice(String invoiceType) {
        // Accepts the tax-control paper vehicle code or either fully digital vehicle code.
        return InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(invoiceType) || isAllEVehicleInv(invoiceType);
    }

    public static boolean isAllEVehicleInv(String invoiceType) {
        return ALL_E_VEHICLE_TYPES.contains(invoiceType);
    }

    public static boolean isUsedCarInvoice(String invoiceType) {
        return USED_CAR_TYPES.contains(invoiceType);
    }

    /**
     * 发票代码为空时只按号码查
     */
    public static QFilter getInvoiceFilter(String invoiceCode, String invoiceNo) {
        // The invoice number is always in the filter. The code joins only when it is not blank, so
        // a blank code can match several invoices that share a number.
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }

    /**
     * 按代码号码取发票，不存在时抛出异常
     */
    public static DynamicObject checkInvoice(String invoiceCode, String invoiceNo) {
        // Loads header fields only (containEntry false), so item entries are not filled.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false),
                getInvoiceFilter(invoiceCode, invoiceNo).toArray());
        if (invoice == null) {
            // A null code appears as empty text in the message.
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "发票代码%1$s，发票号码%2$s的发票不存在", "InvoiceUtils_0", "imc-bdm-common", new Object[0]),
                    StringUtils.defaultString(invoiceCode), invoiceNo));
        }
        return invoice;
    }

    /**
     * 明细剩余可红冲单价：剩余可红冲金额（含税时加税额）/ 剩余可红冲数量
     */
    public static String calculateRedPrice(DynamicObject item, DynamicObject invoice) {
        BigDecimal num = item.getBigDecimal("itemremainrednum");
        // When compareZero reports the remaining quantity as zero, an empty string is returned
        // before any division happens.
        if (BigDecimalUtil.compareZero(num)) {
            return "";
        }
        BigDecimal amount = BigDecimalUtil.transDecimal(item.getBigDecimal("itemremainredamount"));
        // Example: remaining amount 100, tax 13, quantity 3. With hsbz "1" the result is 113/3 =
        // 37.66666667; otherwise it is 100/3 = 33.33333333, both at 8 places with HALF_UP.
        if ("1".equals(invoice.getString("hsbz"))) {
            amount = amount.add(BigDecimalUtil.transDecimal(item.getBigDecimal("itemremainredtax")));
        }
        // stripTrailingZeros followed by toPlainString avoids exponent form, so 10.00000000
        // becomes "10" rather than "1E+1".
        return amount.divide(num, 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * 备注超长时是否允许自动截取（系统参数 iscutremark）
     */
    public static boolean isCutRemark(long orgId) {
        return SystemParameterHelper.getBdmParameterBoolean(orgId, "iscutremark");
    }

    /**
     * 按字符数截取备注
     */
    public static String cutRemarkChar(String remark, int maxLength) {
        // Counts Java chars, not GBK bytes. For example, a limit of 3 on "abcde" gives "abc".
        if (remark == null || remark.length() <= maxLength) {
            return remark;
        }
        return remark.substring(0, maxLength);
    }

    /**
     * 单价超长时是否自动调整（开票设置 pricetolong 为拆分）
     */
    public static boolean isPriceTip(DynamicObject issueInvSetting) {
        // False for a null setting. Otherwise true only when pricetolong equals the TO_LONG_SPLIT
        // value.
        return issueInvSetting != null && BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("pricetolong"));
    }

    /**
     * 按国家编码查询国家或地区，不存在时抛出异常
     */
    public static DynamicObject[] queryNations(String nationCode) {
        DynamicObject[] nations = BusinessDataServiceHelper.load("bd_country", "id,number,name",
                new QFilter("number", "=", nationCode).toArray());
        // A null result and an empty array are both treated as not found.
        if (nations == null || nations.length == 0) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "国家或地区编码%s不存在", "InvoiceUtils_1", "imc-bdm-common", new Object[0]), nationCode));
        }
        return nations;
    }

    /**
     * 按证件类型匹配国籍：身份证类证件为中国，其余不匹配
     */
    public static DynamicObject getNation(String cardType, String cardNo) {
        // A blank card number, or a card type outside CHINA_CARD_TYPES, returns null without
        // querying.
        if (StringUtils.isBlank(cardNo) || !CHINA_CARD_TYPES.contains(cardType)) {
            return null;
        }
        DynamicObject[] nations = BusinessDataServiceHelper.load("bd_country", "id,number,name",
                new QFilter("number", "=", "156").toArray());
        // Returns the first match, or null when no country with number "156" exists; unlike
        // queryNations, nothing is thrown.
        return nations == null || nations.length == 0 ? null : nations[0];
    }
}
