/*
 * Delivery push status codes, each constant holding its stored string: "0" none, "1" success, "2"
 * failed.
 */
package kd.imc.bdm.common.enums;

/**
 * 发票交付（邮件/短信推送）状态。
 */
public enum PushStatusEnum {

    none("0"),
    success("1"),
    failed("2");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
