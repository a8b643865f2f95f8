/*
 * Base for channel requests that carries only request_path; AllEleLoginRequestDTO and
 * AllEleQueryFullInvoicesDTO extend it and so inherit that field.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电渠道请求的公共部分：request_path 为渠道接口路径
 */
public class AllEleBaseRequestDTO {

    private String request_path;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

}
