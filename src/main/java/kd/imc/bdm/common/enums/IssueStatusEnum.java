package kd.imc.bdm.common.enums;

/**
 * 开票状态（issuestatus）。
 */
public enum IssueStatusEnum {

    ok("0", "开票成功"),
    failed("1", "开票失败"),
    none("2", "未开票"),
    submit("3", "开票中"),
    timeout("4", "开票超时");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
