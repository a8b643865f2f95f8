/*
 * Setting codes for checking the buyer's phone or e-mail at issue time; only the default "1" is
 * defined.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票时是否校验购方手机号/邮箱的设置。
 */
public enum CheckPhoneEnum {

    /** 默认：手机号和邮箱至少填一个 */
    DEFAULT("1");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
