/*
 * Enumerates the four-digit return codes used for messages and outside interfaces, each constant
 * carrying its code string.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 消息及外部接口返回码
 */
public enum ErrorType {

    SUCCESS("0000"),
    FAIL("9999"),
    EXCEPTION("9998"),
    FI_PARAM_ERROR("1001"),
    FI_FAIL("1002"),
    FI_SERVER_ERROR("1003"),
    QUERY_STOCK_FAIL("3001"),
    RPA_CONFIRM_STATUS_ERROR("3002");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
