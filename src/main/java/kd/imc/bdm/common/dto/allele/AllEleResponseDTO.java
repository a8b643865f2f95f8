/*
 * Generic single-item channel reply: an error code, a description and a data payload of type T.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电渠道单条数据的应答
 */
public class AllEleResponseDTO<T> {

    private String errcode;

    private String description;

    private T data;

    /**
     * Derived, not stored: true only when errcode equals "0000" exactly, so a null errcode or any
     * other code such as "0001" gives false.
     */
    public boolean getSuccess() {
        return "0000".equals(errcode);
    }

    public String getErrcode() {
        return errcode;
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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

}
