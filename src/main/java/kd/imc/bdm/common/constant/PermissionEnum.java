package kd.imc.bdm.common.constant;

/**
 * 企业开通的服务（servergroup）。
 */
public enum PermissionEnum {

    ISSUE_INVOICE_SERVICE("1", "开票服务"),
    COLLECT_INVOICE_SERVICE("2", "收票服务");

    private final String permissionNo;
    private final String name;

    PermissionEnum(String permissionNo, String name) {
        this.permissionNo = permissionNo;
        this.name = name;
    }

    public String getPermissionNo() {
        return permissionNo;
    }

    public String getName() {
        return name;
    }
}
