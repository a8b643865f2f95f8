/*
 * LqptService.send binds this from the reply's data object when InvoiceStatusQueryRequest is sent,
 * because that request's responseType() names this class; callers get it from
 * LqptResponse.getData() as an Object and must cast.
 */
package kd.imc.bdm.lqpt.model.response.collect;

/**
 * 发票状态：fpyt 发票状态（0正常、2作废、3红冲），xfsyt 销方用途状态，rzzt 入账状态（01未入账、02已入账）
 */
public class InvoiceStatusQueryResponse {

    private String fpdm;

    private String fphm;

    private String kprq;

    /**
     * fpyt, xfsyt and rzzt are strings, so match them with string equality against the codes in
     * the class comment: "01" is not "1".
     */
    private String fpyt;

    private String xfsyt;

    private String rzzt;

    public String getFpdm() {
        return fpdm;
    }

    public void setFpdm(String fpdm) {
        this.fpdm = fpdm;
    }

    public String getFphm() {
        return fphm;
    }

    public void setFphm(String fphm) {
        this.fphm = fphm;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

    public String getFpyt() {
        return fpyt;
    }

    public void setFpyt(String fpyt) {
        this.fpyt = fpyt;
    }

    public String getXfsyt() {
        return xfsyt;
    }

    public void setXfsyt(String xfsyt) {
        this.xfsyt = xfsyt;
    }

    public String getRzzt() {
        return rzzt;
    }

    public void setRzzt(String rzzt) {
        this.rzzt = rzzt;
    }

}
