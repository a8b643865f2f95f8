/*
 * Service group codes that a company can have enabled: "1" for issuing invoices and "2" for
 * collecting them.
 */
package kd.imc.bdm.common.constant;

/**
 * 企业开通的服务（servergroup）。
 */
public enum PermissionEnum {

    ISSUE_INVOICE_SERVICE("1"),
    COLLECT_INVOICE_SERVICE("2");

    private final String permissionNo;

    PermissionEnum(String permissionNo) {
        this.permissionNo = permissionNo;
    }

    public String getPermissionNo() {
        return permissionNo;
    }
}
