/*
 * Outcome of a check. succeed builds a passing result with the fixed success code and an optional
 * value; error builds a failing one with a code and message from the caller. Everything except the
 * description is fixed at construction.
 */
package kd.imc.sim.formplugin.openapi.check;

/**
 * 校验结果：成功时可带一个数据（如设备编号、税额差），失败时带错误码和说明。
 */
public class VerifyResult {

    /**
     * Shared by every success result; failures take their code from the caller.
     */
    private static final String SUCCESS_CODE = "0000";

    private final boolean succeed;
    private final String code;
    /**
     * The only non-final field, so a caller can reword the message after the result is built.
     */
    private String desc;
    private final Object data;

    private VerifyResult(boolean succeed, String code, String desc, Object data) {
        this.succeed = succeed;
        this.code = code;
        this.desc = desc;
        this.data = data;
    }

    /**
     * Empty description and no data.
     */
    public static VerifyResult succeed() {
        return new VerifyResult(true, SUCCESS_CODE, "", null);
    }

    public static VerifyResult succeed(Object data) {
        return new VerifyResult(true, SUCCESS_CODE, "", data);
    }

    public static VerifyResult error(String code, String desc) {
        return new VerifyResult(false, code, desc, null);
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Object getData() {
        return data;
    }
}
