/*
 * Issue status codes: each constant holds the string stored in the issuestatus field, from "0" for
 * ok to "4" for timeout.
 */
package kd.imc.bdm.common.enums;

/**
 * 开票状态（issuestatus）。
 */
public enum IssueStatusEnum {

    ok("0"),
    failed("1"),
    none("2"),
    submit("3"),
    timeout("4");

    private final String code;

    IssueStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
