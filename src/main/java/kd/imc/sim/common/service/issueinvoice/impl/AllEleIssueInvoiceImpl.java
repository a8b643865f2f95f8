/*
 * Reads a yes/no flag for showing bank and address details. Spaces are trimmed, and Y and true
 * match in any case.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

/**
 * 全电开票
 */
public class AllEleIssueInvoiceImpl {

    /**
     * 入参是否表示显示（银行账号、地址电话）："1"、"Y"、"true" 为显示
     */
    public static boolean checkShowBank(String showBank) {
        if (showBank == null) {
            return false;
        }
        String value = showBank.trim();
        return "1".equals(value) || "Y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
