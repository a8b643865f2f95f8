/*
 * Builds the remark for a red invoice by putting a reference to what it reverses in front of any
 * existing remark. Special invoices get the red information form number; others get the original
 * invoice code and number. Both public methods pass through appendRemark.
 */
package kd.imc.bdm.common.helper.invoice;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 红字发票备注模板
 */
public class RemarkTemplateHelper {

    private static final String NORMAL_RED_TEMPLATE = "对应正数发票代码:%1$s号码:%2$s";

    private static final String SPECIAL_RED_TEMPLATE = "开具红字增值税专用发票信息表编号%s";

    /**
     * 红字普票写原蓝票代码号码，红字专票写红字信息表编号；原备注保留在模板之后
     */
    public static String generateRemark(DynamicObject invoice) {
        String template;
        // InvoiceUtils decides special versus normal from invoicetype; generateRedInfoRemark skips
        // this choice and always uses the form-number template.
        if (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype"))) {
            // defaultString turns a null infocode into empty text, so the result never shows the
            // word null.
            template = String.format(SPECIAL_RED_TEMPLATE, StringUtils.defaultString(invoice.getString("infocode")));
        } else {
            template = String.format(NORMAL_RED_TEMPLATE,
                    StringUtils.defaultString(invoice.getString("originalinvoicecode")),
                    StringUtils.defaultString(invoice.getString("originalinvoiceno")));
        }
        return appendRemark(template, invoice.getString("remark"));
    }

    /**
     * 按红字信息表开具时的备注
     */
    public static String generateRedInfoRemark(DynamicObject invoice) {
        String template = String.format(SPECIAL_RED_TEMPLATE, StringUtils.defaultString(invoice.getString("infocode")));
        return appendRemark(template, invoice.getString("remark"));
    }

    private static String appendRemark(String template, String remark) {
        if (StringUtils.isBlank(remark)) {
            return template;
        }
        // Example: with template T, remark "T note" comes back unchanged, so generating the remark
        // again does not add a second prefix, while remark "note" gives "T note".
        if (remark.contains(template)) {
            return remark;
        }
        return template + " " + remark;
    }
}
