/*
 * Base for platform requests. Subclasses add their own fields and fix an interface type and a
 * reply data class, which are read together.
 */
package kd.imc.bdm.lqpt.model.request;

/**
 * 乐企平台请求：nsrsbh 为发起请求的纳税人识别号；每种请求给出其接口类型和应答类
 */
public abstract class LqptRequest {

    private String nsrsbh;

    /**
     * 乐企平台的接口类型（请求发往该接口）
     */
    public abstract String apiType();

    /**
     * 应答中 data 的类型
     */
    public abstract Class<?> responseType();

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }
}
