/*
 * Reply from the message service. The error code and message are fixed at construction, and
 * respData is set afterwards as a JSON string or left null.
 */
package kd.imc.bdm.common.message.model;

/**
 * 消息应答
 */
public class MsgResponse {

    private String errorCode;

    private String errorMsg;

    private String respData;

    public MsgResponse(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Used in logs; prints respData in full.
     */
    @Override
    public String toString() {
        return "MsgResponse{errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", respData=" + respData + "}";
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getRespData() {
        return respData;
    }

    public void setRespData(String respData) {
        this.respData = respData;
    }

}
