/*
 * Platform request carrying xsfnsrsbh, uuid and hzqrdbh, bound to the HZQRXXXQCX interface and to
 * RedConfirmDetailResponse for replies.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;

/**
 * 红字确认单详情查询
 */
public class RedConfirmDetailRequest extends LqptRequest {

    /**
     * This field is separate from the inherited nsrsbh. The two are set independently, and nothing
     * here keeps them equal.
     */
    private String xsfnsrsbh;

    private String uuid;

    private String hzqrdbh;

    /**
     * apiType and responseType return fixed values, so every instance targets the same interface.
     */
    @Override
    public String apiType() {
        return "HZQRXXXQCX";
    }

    @Override
    public Class<?> responseType() {
        return RedConfirmDetailResponse.class;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzqrdbh() {
        return hzqrdbh;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }

}
