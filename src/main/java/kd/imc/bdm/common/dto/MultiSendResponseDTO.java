/*
 * Holds a batch send's status flag and its message.
 */
package kd.imc.bdm.common.dto;

/**
 * 邮件/短信批量发送结果：flag 为空表示未发送，"1"表示全部发送成功，"0"表示有发送失败
 */
public class MultiSendResponseDTO {

    private String flag;

    private String message;

    /**
     * Starts flag as an empty string rather than null, so a new instance already reads as the
     * not-sent state before any setter runs.
     */
    public MultiSendResponseDTO() {
        this.flag = "";
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
