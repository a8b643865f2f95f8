/*
 * Describes one query to the platform. LqptService.send posts it as JSON to /lqpt/ plus apiType(),
 * here FPZTXXCX, and binds the reply's data object into the class named by responseType(). The
 * four string fields reach the body through their getters and are not checked here.
 */
package kd.imc.bdm.lqpt.model.request.collect;

import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;

/**
 * 发票状态信息查询（入账状态）；kprq 为 yyyyMMdd
 */
public class InvoiceStatusQueryRequest extends LqptRequest {

    private String fpdm;

    private String fphm;

    private String fplx;

    private String kprq;

    @Override
    public String apiType() {
        return "FPZTXXCX";
    }

    @Override
    public Class<?> responseType() {
        return InvoiceStatusQueryResponse.class;
    }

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

    public String getFplx() {
        return fplx;
    }

    public void setFplx(String fplx) {
        this.fplx = fplx;
    }

    public String getKprq() {
        return kprq;
    }

    public void setKprq(String kprq) {
        this.kprq = kprq;
    }

}
