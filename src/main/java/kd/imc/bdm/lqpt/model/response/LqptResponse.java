/*
 * LqptService.send fills this from the platform reply: errcode and description as strings, and
 * data bound to the request's responseType() class, or null when the reply has no data object.
 */
package kd.imc.bdm.lqpt.model.response;

/**
 * 乐企平台应答：data 为请求对应的应答对象
 */
public class LqptResponse {

    private String errcode;

    private String description;

    private Object data;

    /**
     * Any errcode other than "0000", including null, counts as failure.
     */
    public boolean success() {
        return "0000".equals(errcode);
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

}
