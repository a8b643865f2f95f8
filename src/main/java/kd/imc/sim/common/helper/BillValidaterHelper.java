/*
 * Validates and fills in pushed invoicing-request bills (BillVo): the ApiResult methods return a
 * ResponseVo.fail result for the first rule broken and ok() otherwise, while the void methods
 * throw KDBizException or MsgException. Several checks also write back into the bill: zero
 * defaults for deduction and discount, seller name, address and bank from enterprise data,
 * standardized tax rates, split detail amounts and header totals. validAllEDeduction compares the
 * deduction's sign with totalAmount only when that total is set, and validBillDetailEntrance fills
 * a null total, so running the detail step first gives the deduction check a total to compare
 * against.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * 开票申请单推送校验：单据、购销方、明细（金额/税额/数量/单价）、全电扣除额与特定业务、煤炭、字段长度
 */
public class BillValidaterHelper {

    private static final Log LOGGER = LogFactory.getLog(BillValidaterHelper.class);
    private static final String APP = "imc-sim-common";
    /**
     * Largest allowed gap between quantity times price and the given amount; a gap of exactly 0.01
     * passes.
     */
    private static final BigDecimal DIFF_01 = new BigDecimal("0.01");
    /**
     * Reduction tax types accepted by checkReductionTaxType; matching is exact on the string, so
     * "1" in place of "01" fails.
     */
    private static final Set<String> REDUCTION_TAX_TYPES = new HashSet<>(
            Arrays.asList("01", "02", "03", "04", "05", "51", "52", "53"));

    /**
     * Success result with no data; each ApiResult check here returns it when nothing fails.
     */
    private static ApiResult ok() {
        return ApiResult.success(null);
    }

    /**
     * Resource key is BillValidaterHelper_ plus the given suffix in the imc-sim-common resources;
     * callers pass the result to String.format, so placeholders such as %1$s must survive in any
     * translation.
     */
    private static String msg(String text, String key) {
        return ResManager.loadKDString(text, "BillValidaterHelper_" + key, APP, new Object[0]);
    }

    /**
     * 单据基础校验：单据编号必填、本次请求内不重复、长度不超过 50；发票类型、含税标志必填；明细非空；
     * 扣除额、整单折扣为空时按 0
     */
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum validType, boolean isPush,
            BillCheckProcessDto process) {
        // Checks run in a fixed order and stop at the first failure, so a bill with a blank number
        // and no details reports only the missing number.
        if (StringUtils.isBlank(bill.getBillNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
        }
        // Length is counted in chars: a 51-char number fails and 50 passes.
        if (bill.getBillNo().length() > 50) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(msg("单据编号[%s]长度不能超过50", "0"), bill.getBillNo()));
        }
        // The duplicate check applies only on push and only reads billNos; this method never adds
        // the number, so the caller must record each accepted number itself.
        if (isPush && billNos != null && billNos.contains(bill.getBillNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(msg("单据编号[%s]在本次推送中重复", "1"), bill.getBillNo()));
        }
        if (StringUtils.isBlank(bill.getInvoiceType())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPE.getMsg());
        }
        // includeTaxFlag must be exactly 0 or 1; the detail validation later treats 1 as
        // tax-included and any other value as tax-excluded.
        if (bill.getIncludeTaxFlag() != 0 && bill.getIncludeTaxFlag() != 1) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_INCLUDETAXFLAG.getMsg());
        }
        if (bill.getBillDetail() == null || bill.getBillDetail().isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(),
                    ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getMsg());
        }
        // Null deduction and bill discount become zero so later arithmetic has a value; this
        // write-back happens only when every earlier check passed.
        if (bill.getDeduction() == null) {
            bill.setDeduction(BigDecimal.ZERO);
        }
        if (bill.getBillDiscountAmount() == null) {
            bill.setBillDiscountAmount(BigDecimal.ZERO);
        }
        // validType and process are only logged here and do not change the outcome.
        LOGGER.info(String.format("validBillCommon %s type:%s process:%s", bill.getBillNo(), validType, process));
        return ok();
    }

    /**
     * 扣除额：与单据金额同号，且每行扣除额不超过该行金额
     */
    public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum validType) {
        BigDecimal deduction = bill.getDeduction();
        // A zero deduction skips every check below.
        if (MathUtils.isZero(deduction)) {
            return ok();
        }
        // The sign check runs only when a nonzero total exists; e.g. deduction 10 with total -100
        // fails, while a null total goes straight to the line checks.
        if (bill.getTotalAmount() != null && !MathUtils.isZero(bill.getTotalAmount())
                && deduction.signum() != bill.getTotalAmount().signum()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(msg("单据编号[%s]扣除额与金额的正负不一致", "2"), bill.getBillNo()));
        }
        List<BillDetailVo> details = bill.getBillDetail();
        for (int i = 0; i < details.size(); i++) {
            BillDetailVo detail = details.get(i);
            // Each line's deduction is compared by absolute value with that line's own amount:
            // deduction -30 against amount 20 fails; lines with a null amount are skipped.
            if (!MathUtils.isZero(detail.getDeduction()) && detail.getAmount() != null
                    && detail.getDeduction().abs().compareTo(detail.getAmount().abs()) > 0) {
                // Row numbers in messages are 1-based.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(msg("单据编号[%1$s]第%2$s行扣除额不能大于金额", "3"), bill.getBillNo(), i + 1));
            }
        }
        return ok();
    }

    /**
     * 特定业务：数电特定业务（E 开头）只能用于数电发票，且须为支持的类型
     */
    public static void validSpecialType(BillVo bill) {
        String specialType = bill.getSpecialType();
        // Only special types starting with E are checked here; blank values and other codes pass
        // untouched.
        if (StringUtils.isBlank(specialType) || !specialType.startsWith("E")) {
            return;
        }
        // Either an all-electric invoice type or isElePaper "1" counts as all-electric for this
        // check.
        boolean allEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        if (!allEle) {
            throw new KDBizException(String.format(msg("单据编号[%1$s]非数电发票不能开具特定业务[%2$s]", "4"),
                    bill.getBillNo(), specialType));
        }
        // The supported list lives in InvoiceSpecialType.allEleSpecialType, so new E codes must be
        // added there.
        if (!InvoiceSpecialType.allEleSpecialType(specialType)) {
            throw new KDBizException(String.format(msg("单据编号[%1$s]特定业务[%2$s]不支持", "5"), bill.getBillNo(),
                    specialType));
        }
    }

    /**
     * 减按征税类型：取值须为 01~05、51~53，且只能用于普通业务或差额征税
     */
    public static void checkReductionTaxType(BillVo bill) {
        String reductionTaxType = bill.getReductionTaxType();
        // An empty type means no reduction and passes; isEmpty is used, so a value of only spaces
        // is tested against the set and throws.
        if (StringUtils.isEmpty(reductionTaxType)) {
            return;
        }
        if (!REDUCTION_TAX_TYPES.contains(reductionTaxType)) {
            throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(),
                    ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
        }
        String specialType = bill.getSpecialType();
        // With a reduction type set, the special type must be empty, 00, 06 or E06; e.g. E03
        // throws REDUCTIONTAXTYPE_ERROR2.
        if (StringUtils.isNotEmpty(specialType) && !"00".equals(specialType) && !"06".equals(specialType)
                && !"E06".equals(specialType)) {
            throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(),
                    ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
        }
    }

    /**
     * 购方：名称必填且不超过 100 字节；专票须有合法税号；税号、开户行及账号、地址电话、邮箱、手机号格式
     */
    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum validType) {
        if (StringUtils.isBlank(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME.getMsg());
        }
        // checkLength100 returning true means the value is too long, so true fails here and in the
        // other length checks.
        if (ApiVerifyUtil.checkLength100(bill.getBuyerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERNAMELEN.getMsg());
        }
        String taxNo = bill.getBuyerTaxpayerId();
        // Both paper and all-electric special invoices require a buyer tax number.
        boolean special = InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())
                || InvoiceUtils.isAllESpecialInvoice(bill.getInvoiceType());
        if (special && StringUtils.isBlank(taxNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_INVOICETYPEBUYER.getMsg());
        }
        // Any tax number that is given is format-checked, even on non-special invoices.
        if (StringUtils.isNotBlank(taxNo) && !RegexUtil.isNsrsbh(taxNo, true)) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(bill.getBuyerBankAndAccount())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERBANK.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(bill.getBuyerAddressAndTel())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_BUYERADDRESS.getMsg());
        }
        String mail = bill.getBuyerRecipientMail();
        if (StringUtils.isNotBlank(mail)) {
            String[] mails = mail.split(";");
            if (ApiVerifyUtil.checkLength(mail, 300) || mails.length > 10) {
                return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
            }
            for (String one : mails) {
                if (!RegexUtil.isEmail(one.trim())) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getMsg());
                }
            }
        }
        String phone = bill.getBuyerRecipientPhone();
        // The phone is only length-checked, more than 20 characters failing; its format is not
        // checked.
        if (StringUtils.isNotBlank(phone) && phone.length() > 20) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getCode(),
                    ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getMsg());
        }
        return ok();
    }

    /**
     * 销方：须在企业信息中维护且名称一致；名称、地址电话、开户行及账号为空时取企业信息与开票设置
     */
    public static ApiResult validBillSeller(BillVo bill, DynamicObject enterprise, DynamicObject sellerInvoiceSetting,
            ValidTypeEnum validType) {
        // A null enterprise means no enterprise record for the seller tax number; the message
        // names that number.
        if (enterprise == null) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(msg("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "6"), bill.getBillNo(),
                            bill.getSellerTaxpayerId()));
        }
        String enterpriseName = enterprise.getString("name");
        // A blank seller name is filled from the enterprise; a given name must equal it exactly,
        // spaces included, unless the enterprise name is blank.
        if (StringUtils.isBlank(bill.getSellerName())) {
            bill.setSellerName(enterpriseName);
        } else if (StringUtils.isNotBlank(enterpriseName) && !enterpriseName.equals(bill.getSellerName())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_EP_INFO_NAME_ERROR.getCode(),
                    String.format(msg("单据编号[%1$s]销方名称[%2$s]与平台维护的名称[%3$s]不一致", "7"), bill.getBillNo(),
                            bill.getSellerName(), enterpriseName));
        }
        // Address and bank come from the invoice settings only when blank, and the length checks
        // run after filling, so an over-long settings value also fails.
        if (sellerInvoiceSetting != null) {
            if (StringUtils.isBlank(bill.getSellerAddressAndTel())) {
                bill.setSellerAddressAndTel(sellerInvoiceSetting.getString("invoiceaddr"));
            }
            if (StringUtils.isBlank(bill.getSellerBankAndAccount())) {
                bill.setSellerBankAndAccount(sellerInvoiceSetting.getString("openuserbank"));
            }
        }
        if (ApiVerifyUtil.checkLength100(bill.getSellerAddressAndTel())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERADDRESS.getMsg());
        }
        if (ApiVerifyUtil.checkLength100(bill.getSellerBankAndAccount())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getCode(),
                    ApiErrCodeEnum.INVOICE_OPEN_SELLERBANK.getMsg());
        }
        return ok();
    }

    /**
     * 明细：名称、税率、行性质、金额；税率统一为小数；按含税标志补齐不含税金额、税额、含税金额；
     * 数量 × 单价与金额误差不超过 0.01；折扣行须紧跟被折扣行且为负数。表头合计为空时按明细合计。
     */
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum validType) {
        // Details are checked again here so this method does not depend on validBillCommon having
        // run.
        List<BillDetailVo> details = bill.getBillDetail();
        if (details == null || details.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(),
                    ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getMsg());
        }
        // Read once for all rows; it decides whether amount and price are tax-included.
        boolean includeTax = bill.getIncludeTaxFlag() == 1;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalInclude = BigDecimal.ZERO;
        // Rows are processed in order and the loop stops at the first bad row; rows before it have
        // already been rewritten in place (rate, amounts).
        for (int i = 0; i < details.size(); i++) {
            BillDetailVo detail = details.get(i);
            int row = i + 1;
            if (StringUtils.isBlank(detail.getGoodsName())) {
                return itemFail(bill, row, ApiErrCodeEnum.INVOICE_OPEN_GOODCODEANDNAME.getMsg());
            }
            int lineProperty = detail.getLineProperty();
            if (lineProperty != 0 && lineProperty != 1 && lineProperty != 2) {
                return itemFail(bill, row, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg());
            }
            // A discount row (1) must directly follow a discounted row (2); e.g. rows [0,2,1]
            // pass, [2,0,1] fail at row 3, and a discount row in first place fails.
            if (lineProperty == 1 && (i == 0 || details.get(i - 1).getLineProperty() != 2)) {
                return itemFail(bill, row, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg());
            }
            // The rate is normalized to a decimal string and written back, e.g. "13%" or "13"
            // become "0.13" when listed as valid rates.
            String taxRate = standardRate(detail.getTaxRate());
            if (taxRate == null) {
                return itemFail(bill, row, ApiErrCodeEnum.INVOICE_OPEN_GOODRATE.getMsg());
            }
            detail.setTaxRate(taxRate);
            BigDecimal rate = new BigDecimal(taxRate);
            BigDecimal amount = detail.getAmount();
            String quantity = detail.getQuantity();
            // With tax included and no price, includeTaxPrice is used, so quantity times price is
            // compared against the tax-included amount.
            String price = includeTax && StringUtils.isBlank(detail.getPrice())
                    ? detail.getIncludeTaxPrice() : detail.getPrice();
            // A row with a nonzero tax-included amount and a tax amount counts as already split:
            // it skips the price check, and normalizeAmounts leaves it alone.
            boolean normalized = detail.getIncludeTaxAmount() != null && !MathUtils.isZero(detail.getIncludeTaxAmount())
                    && detail.getTaxAmount() != null;
            // Without an amount, quantity and price must both be numbers; e.g. 3 × 33.335 =
            // 100.005 rounds HALF_UP to 100.01, which is stored as the amount.
            if (amount == null) {
                if (!RegexUtil.isFloat(quantity) && !RegexUtil.isInteger(quantity)
                        || !RegexUtil.isFloat(price) && !RegexUtil.isInteger(price)) {
                    return itemFail(bill, row, ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
                }
                amount = new BigDecimal(quantity).multiply(new BigDecimal(price)).setScale(2, RoundingMode.HALF_UP);
                detail.setAmount(amount);
            }
            // Discount rows must not be positive; zero passes.
            if (lineProperty == 1 && amount.signum() > 0) {
                return itemFail(bill, row, msg("折扣行金额须为负数", "8"));
            }
            // 数量、单价与传入金额（含税标志为 1 时为含税金额）的一致性；已拆分过税额的明细不再比对
            if (!normalized && StringUtils.isNotBlank(quantity) && StringUtils.isNotBlank(price) && lineProperty != 1) {
                // calc uses the same rounding as a derived amount, so a derived amount always
                // matches; the comparison only matters for amounts the caller supplied.
                try {
                    BigDecimal calc = new BigDecimal(quantity).multiply(new BigDecimal(price)).setScale(2,
                            RoundingMode.HALF_UP);
                    // Signs are dropped: quantity 2 and price 50.004 give 100.008, rounded to
                    // 100.01; against amount 100.00 the gap of 0.01 passes, while against 99.99 it
                    // fails.
                    if (calc.abs().subtract(amount.abs()).abs().compareTo(DIFF_01) > 0) {
                        return itemFail(bill, row, String.format(msg("单价[%1$s]*数量[%2$s]与金额[%3$s]误差大于0.01", "9"),
                                price, quantity, amount.toPlainString()));
                    }
                } catch (NumberFormatException e) {
                    // Reached when quantity or price text cannot be parsed by BigDecimal.
                    return itemFail(bill, row, ApiErrCodeEnum.INVOICE_OPEN_AMOUNT_NUM_PRICE.getMsg());
                }
            }
            // Totals add the amounts after splitting, so with tax included totalAmount sums the
            // tax-excluded amounts.
            normalizeAmounts(detail, includeTax, rate);
            totalAmount = totalAmount.add(detail.getAmount());
            totalTax = totalTax.add(detail.getTaxAmount());
            totalInclude = totalInclude.add(detail.getIncludeTaxAmount());
        }
        // Header totals are filled only when null; totals the caller gave are kept even if they
        // differ from the row sums.
        if (bill.getTotalAmount() == null) {
            bill.setTotalAmount(totalAmount);
        }
        if (bill.getTotalTaxAmount() == null) {
            bill.setTotalTaxAmount(totalTax);
        }
        if (bill.getIncludeTaxAmount() == null) {
            bill.setIncludeTaxAmount(totalInclude);
        }
        return ok();
    }

    /**
     * 含税时传入金额为含税金额：拆出税额后金额为不含税；不含税时补税额。已有含税金额和税额的明细不再拆分。
     */
    private static void normalizeAmounts(BillDetailVo detail, boolean includeTax, BigDecimal rate) {
        // Same test as normalized in the caller: rows already split are left untouched.
        if (detail.getIncludeTaxAmount() != null && !MathUtils.isZero(detail.getIncludeTaxAmount())
                && detail.getTaxAmount() != null) {
            return;
        }
        // A zero deduction is passed to TaxCalcUtil.calTax as null.
        BigDecimal deduction = MathUtils.isZero(detail.getDeduction()) ? null : detail.getDeduction();
        // Amount is rounded to 2 places HALF_UP before splitting, e.g. 100.005 becomes 100.01.
        BigDecimal amount = detail.getAmount().setScale(2, RoundingMode.HALF_UP);
        // Tax-included: the given amount becomes includeTaxAmount and amount minus tax becomes the
        // net amount; e.g. 113.00 with a tax of 13.00 gives 100.00. A nonzero given tax is kept;
        // otherwise calTax computes it.
        if (includeTax) {
            BigDecimal tax = detail.getTaxAmount() != null && !MathUtils.isZero(detail.getTaxAmount())
                    ? detail.getTaxAmount() : TaxCalcUtil.calTax(amount, deduction, rate, true, false, 2);
            detail.setIncludeTaxAmount(amount);
            detail.setTaxAmount(tax);
            detail.setAmount(amount.subtract(tax));
        } else {
            // Tax-excluded: the amount stays, the tax is taken as given or computed, and
            // includeTaxAmount is amount plus tax, e.g. 100.00 + 13.00 = 113.00.
            BigDecimal tax = detail.getTaxAmount() != null && !MathUtils.isZero(detail.getTaxAmount())
                    ? detail.getTaxAmount() : TaxCalcUtil.calTax(amount, deduction, rate, false, false, 2);
            detail.setAmount(amount);
            detail.setTaxAmount(tax);
            detail.setIncludeTaxAmount(amount.add(tax));
        }
    }

    /**
     * Returns a decimal rate string, or null when the rate is blank, not in the allowed lists, or
     * not a number; the caller turns null into a rate error.
     */
    private static String standardRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return null;
        }
        String rate = taxRate.trim();
        // The percent form must appear as-is in getPercentTaxRate and is then divided by 100, e.g.
        // "6%" gives "0.06" if listed; dividing by 100 always terminates, so divide without a
        // scale cannot throw here.
        if (rate.endsWith("%")) {
            if (!Arrays.asList(ApiVerifyUtil.getPercentTaxRate()).contains(rate)) {
                return null;
            }
            return new BigDecimal(rate.substring(0, rate.length() - 1)).divide(new BigDecimal(100)).toPlainString();
        }
        // Whole numbers are read as percentages too: "13", if listed, gives "0.13".
        if (RegexUtil.isInteger(rate)) {
            if (!Arrays.asList(ApiVerifyUtil.getIntTaxRate()).contains(rate)) {
                return null;
            }
            return new BigDecimal(rate).divide(new BigDecimal(100)).toPlainString();
        }
        // Other values such as "0.13" go to getStandardTaxRate; text that is not a number returns
        // null.
        try {
            return ApiVerifyUtil.getStandardTaxRate(new BigDecimal(rate));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Wraps a row message as BILL_PUSH_ITEM_ERROR with the bill number and 1-based row.
     */
    private static ApiResult itemFail(BillVo bill, int row, String message) {
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                String.format(msg("单据编号[%1$s]第%2$s行明细%3$s", "10"), bill.getBillNo(), row, message));
    }

    /**
     * 数电特定业务资料：自动开票或合并时，建筑服务须有建筑信息，不动产租赁须有租赁信息，旅客运输须有出行人
     */
    public static ApiResult validAllESpecial(BillVo bill, boolean autoMergeOrAutoIssue) {
        // Applies only when auto merging or issuing, and only for all-electric invoice types;
        // unlike validSpecialType, isElePaper is not considered here.
        if (!autoMergeOrAutoIssue || !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
            return ok();
        }
        String specialType = bill.getSpecialType();
        if ("E03".equals(specialType) && bill.getBuildInfo() == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_BUILD_NULL.getCode(), ApiErrCodeEnum.ALLE_BUILD_NULL.getMsg());
        }
        // Estate lease passes with either the single lease info or a non-empty item list.
        if ("E06".equals(specialType) && bill.getEstateLeaseInfo() == null
                && (bill.getEstateLeaseItems() == null || bill.getEstateLeaseItems().isEmpty())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getCode(),
                    ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getMsg());
        }
        if ("E09".equals(specialType) && (bill.getTravelerList() == null || bill.getTravelerList().isEmpty())) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(msg("单据编号[%s]旅客运输服务须填写出行人信息", "11"), bill.getBillNo()));
        }
        return ok();
    }

    /**
     * 煤炭：税收分类为煤炭的明细须填合法的煤炭种类代码；无煤炭明细时清空煤炭质量信息；质量信息各项不超过 10 个字符
     */
    public static ApiResult checkCoalTypeCodeAndQuality(BillVo bill, boolean autoMergeOrAutoIssue) {
        boolean isCoal = false;
        List<BillDetailVo> details = bill.getBillDetail();
        for (int i = 0; i < details.size(); i++) {
            BillDetailVo detail = details.get(i);
            // A row is a coal row when its revenue code is in coalTypeGoodsCode; other rows are
            // ignored.
            if (!CoalTypeCodeEnum.coalTypeGoodsCode.contains(detail.getRevenueCode())) {
                continue;
            }
            isCoal = true;
            // Without auto merge or issue, a coal row may leave its code empty, but any code that
            // is given must still be valid.
            if (!autoMergeOrAutoIssue && StringUtils.isEmpty(detail.getCoalTypeCode())) {
                continue;
            }
            if (StringUtils.isEmpty(detail.getCoalTypeCode())
                    || !CoalTypeCodeEnum.coalTypeCodeSet.contains(detail.getCoalTypeCode())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                        String.format(msg("单据编号[%1$s]第[%2$s]行煤炭种类代码填写有误，正确值为【0100，0201，0202，0203，0204，0300】其中之一", "12"),
                                bill.getBillNo(), i + 1));
            }
        }
        // With no coal rows the coal quality is cleared, so quality data on a non-coal bill is
        // dropped.
        if (!isCoal) {
            bill.setCoalQuality(null);
            return ok();
        }
        if (bill.getCoalQuality() != null) {
            // Quality is converted to JSON so each property is checked the same way; a value whose
            // string form exceeds 10 characters, e.g. "12345678901", fails.
            JSONObject quality = (JSONObject) JSON.toJSON(bill.getCoalQuality());
            for (Map.Entry<String, Object> entry : quality.entrySet()) {
                if (entry.getValue() != null && String.valueOf(entry.getValue()).length() > 10) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                            String.format(msg("单据编号[%1$s]煤炭质量信息[%2$s]长度不能超过10个字符", "13"), bill.getBillNo(),
                                    entry.getKey()));
                }
            }
        }
        return ok();
    }

    /**
     * 按销方税号（及组织编码）补全销方名称、地址电话、开户行及账号
     */
    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Bills without a seller tax number or without matching sale info are left as they are;
        // only blank seller fields are filled, never overwritten.
        for (BillVo bill : bills) {
            if (StringUtils.isBlank(bill.getSellerTaxpayerId())) {
                continue;
            }
            SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNoAndOrgCode(bill.getSellerTaxpayerId(), bill.getOrgCode());
            if (saleInfo == null) {
                continue;
            }
            if (StringUtils.isBlank(bill.getSellerName())) {
                bill.setSellerName(saleInfo.getSaleName());
            }
            if (StringUtils.isBlank(bill.getSellerAddressAndTel())) {
                bill.setSellerAddressAndTel(saleInfo.getSaleAddrAndPhone());
            }
            if (StringUtils.isBlank(bill.getSellerBankAndAccount())) {
                bill.setSellerBankAndAccount(saleInfo.getSaleBankAndBankAcc());
            }
        }
    }

    /**
     * 字段值超过实体字段长度时抛出提示
     */
    public static void checkLength(DataEntityPropertyCollection properties, String field, BillVo bill, String value) {
        if (value == null) {
            return;
        }
        // Only TextProp properties are checked; anything else, null included, passes. A max length
        // of 0 or less means no limit.
        IDataEntityProperty property = properties.get(field);
        if (property instanceof TextProp) {
            int maxLength = ((TextProp) property).getMaxLenth();
            if (maxLength > 0 && value.length() > maxLength) {
                throw new KDBizException(String.format(msg("单据编号[%1$s]字段[%2$s]长度不能超过%3$s", "14"), bill.getBillNo(),
                        field, maxLength));
            }
        }
    }

    /**
     * 车船税（E07）所属期间：请求报文中每个含 periodStartDate/periodEndDate 的对象，期间须为 yyyy-MM(-dd) 格式且起不晚于止
     */
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String data) {
        // Blank data and unparseable JSON are not errors: parse failures are only logged with the
        // interface code, and the period check is skipped.
        if (StringUtils.isBlank(data)) {
            return;
        }
        Object json;
        try {
            json = JSON.parse(data);
        } catch (Exception e) {
            LOGGER.error(String.format("接口%s报文解析失败", interfaceCode), e);
            return;
        }
        checkPeriod(json);
    }

    /**
     * Walks the parsed JSON depth-first: arrays visit each element, and objects are checked before
     * each of their values is visited, so periods nested at any depth are found.
     */
    private static void checkPeriod(Object json) {
        if (json instanceof JSONArray) {
            for (Object item : (JSONArray) json) {
                checkPeriod(item);
            }
            return;
        }
        if (!(json instanceof JSONObject)) {
            return;
        }
        JSONObject obj = (JSONObject) json;
        // An object holding either key must hold both; e.g. one with only periodStartDate throws
        // the empty-period error.
        if (obj.containsKey("periodStartDate") || obj.containsKey("periodEndDate")) {
            Date start = parsePeriod(obj.getString("periodStartDate"));
            Date end = parsePeriod(obj.getString("periodEndDate"));
            if (start == null || end == null) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                        msg("车船税所属期间起止不能为空，格式为yyyy-MM", "15"));
            }
            // Equal start and end pass; only a start later than the end fails.
            if (start.after(end)) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), msg("车船税所属期间起不能晚于止", "16"));
            }
        }
        for (Object value : obj.values()) {
            checkPeriod(value);
        }
    }

    private static Date parsePeriod(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // More than 7 characters after trimming means yyyy-MM-dd, otherwise yyyy-MM; non-lenient
        // parsing rejects values such as month 13. A new formatter is built per call, so no
        // formatter instance is shared between calls.
        String pattern = value.trim().length() > 7 ? "yyyy-MM-dd" : "yyyy-MM";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(value.trim());
        } catch (ParseException e) {
            // A malformed period throws at once with the raw value in the message instead of
            // returning null.
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(),
                    String.format(msg("车船税所属期间[%s]格式有误，格式为yyyy-MM", "17"), value));
        }
    }

    /**
     * 车船税明细的所属期间文本：起止月份以空格相连
     */
    public static void dealSetPeriodDateMethod(DynamicObject bill) {
        // Rows missing either date are skipped; the others get perioddate as start and end months
        // joined by one space, in the form "yyyy-MM yyyy-MM".
        DynamicObjectCollection ships = bill.getDynamicObjectCollection("vehichevesselships");
        for (DynamicObject ship : ships) {
            Date start = ship.getDate("periodstartdate");
            Date end = ship.getDate("periodenddate");
            if (start == null || end == null) {
                continue;
            }
            ship.set("perioddate", DateUtils.format(start, "yyyy-MM") + " " + DateUtils.format(end, "yyyy-MM"));
        }
    }

    /**
     * 旧格式的不动产销售信息转为明细格式，省市未填时由地址拆分
     */
    public static BillEstateSaleItemVo billEstateSaleInfoVo2BillEstateSaleItemVo(BillEstateSaleInfoVo saleInfo) {
        // Converted by a JSON round trip, so only properties with matching names carry over to the
        // item type.
        BillEstateSaleItemVo item = JSON.parseObject(JSON.toJSONString(saleInfo), BillEstateSaleItemVo.class);
        // Province and city are derived from simpleAddress only when the province is empty; the
        // split result's province and city keys are used, and an absent key leaves null.
        if (StringUtils.isEmpty(item.getProvinceAdress()) && StringUtils.isNotEmpty(item.getSimpleAddress())) {
            Map<String, String> address = AllEleLqAddressSplitUtil.split(item.getSimpleAddress());
            item.setProvinceAdress(address.get("province"));
            item.setCityAdreess(address.get("city"));
        }
        return item;
    }
}
