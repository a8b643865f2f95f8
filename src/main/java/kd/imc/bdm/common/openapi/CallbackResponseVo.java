/*
 * Serializable result of a business-system check or callback. Code and message are fixed when
 * built, while data is optional and stays null until setData is called.
 */
package kd.imc.bdm.common.openapi;

import java.io.Serializable;

/**
 * 业务系统校验及回调结果
 */
public class CallbackResponseVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;

    private String message;

    private String data;

    public CallbackResponseVo(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
