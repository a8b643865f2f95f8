/*
 * Builds a red-letter (negative) waiting invoice from an issued blue invoice.
 * blueInvoiceConvertToRed first looks for a non-voided invoice that already points at the blue one
 * and returns it if found. Otherwise it copies the blue invoice, clears the fields listed in
 * CLEAR_FIELDS, links the copy back to the original and negates its amounts through negate.
 * Nothing is saved here.
 */
package kd.imc.sim.formplugin.issuing.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 蓝字发票转红字待开发票
 */
public class RedInvoiceUtil {

    private static final String INVOICE = "sim_vatinvoice";

    /** 红票取负数的表头字段 */
    private static final String[] NEGATE_HEADER = {"invoiceamount", "totaltax", "totalamount", "deduction"};

    /** 红票取负数的明细字段 */
    private static final String[] NEGATE_ITEM = {"num", "amount", "tax", "taxamount", "deduction"};

    /** 不随蓝票带到红票的字段 */
    private static final String[] CLEAR_FIELDS = {"invoicecode", "invoiceno", "orderno", "billno", "checkcode", "fileurl",
        "issuetime", "invaliddate", "invalider", "abolishreason", "infocode", "redreason", "remark"};

    /**
     * 已有该蓝票的红字待开发票时返回它（由调用方按其开具状态处理），否则生成一张未开具的红字待开发票（未保存）
     */
    public static DynamicObject blueInvoiceConvertToRed(DynamicObject blueInvoice) {
        String blueCode = blueInvoice.getString("invoicecode");
        String blueNo = blueInvoice.getString("invoiceno");
        // The match is on the original invoice number plus non-voided status; the original code is
        // added only when the blue code is non-blank, so a blank code matches on number alone.
        QFilter filter = new QFilter("originalinvoiceno", "=", blueNo).and(new QFilter("invoicestatus", "!=", InvoiceStatus.INVALID));
        if (StringUtils.isNotBlank(blueCode)) {
            filter = filter.and(new QFilter("originalinvoicecode", "=", blueCode));
        }
        DynamicObject existRed = BusinessDataServiceHelper.loadSingle(INVOICE,
                PropertieUtil.getAllPropertiesSplitByComma(INVOICE, true), filter.toArray());
        if (existRed != null) {
            return existRed;
        }

        DynamicObject redInvoice = BusinessDataServiceHelper.newDynamicObject(INVOICE);
        // The copy happens first so that the clearing below removes identity and issue data taken
        // from the blue invoice; remark is cleared here and set again further down.
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redInvoice);
        for (String field : CLEAR_FIELDS) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(redInvoice, field)) {
                redInvoice.set(field, null);
            }
        }
        redInvoice.set("originalinvoicecode", blueCode);
        redInvoice.set("originalinvoiceno", blueNo);
        redInvoice.set("originalissuetime", blueInvoice.get("issuetime"));
        // The red invoice starts as not yet issued and normal, whatever the status of the blue
        // invoice.
        redInvoice.set("issuestatus", IssueStatusEnum.none.getCode());
        redInvoice.set("invoicestatus", InvoiceStatus.NORMAL);
        redInvoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        // A red invoice itself has no amount left open for red offset.
        redInvoice.set("remainredamount", BigDecimal.ZERO);
        redInvoice.set("createtime", new Date());
        // A null blue code appears as an empty string in the remark.
        redInvoice.set("remark", String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "RedInvoiceUtil_0",
                "imc-sim-service", new Object[0]), StringUtils.defaultString(blueCode), blueNo));
        negate(redInvoice, NEGATE_HEADER);
        for (DynamicObject item : redInvoice.getDynamicObjectCollection("items")) {
            // Item signs flip: num 2, amount 100.00, tax 13.00 and taxamount 113.00 become -2,
            // -100.00, -13.00 and -113.00.
            negate(item, NEGATE_ITEM);
            if (DynamicObjectUtil.checkDynamicObjectHasField(item, "itemremainredamount")) {
                // itemremainredtax is reset only when the item has the itemremainredamount field.
                item.set("itemremainredamount", BigDecimal.ZERO);
                item.set("itemremainredtax", BigDecimal.ZERO);
            }
        }
        return redInvoice;
    }

    private static void negate(DynamicObject object, String[] fields) {
        for (String field : fields) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(object, field)) {
                // Fields that are absent or null are skipped, so negate never fails on a partial
                // entity.
                BigDecimal value = object.getBigDecimal(field);
                if (value != null) {
                    object.set(field, value.negate());
                }
            }
        }
    }
}
