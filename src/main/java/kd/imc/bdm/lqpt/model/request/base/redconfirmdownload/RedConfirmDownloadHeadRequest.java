/*
 * Paged platform request bound to HZQRXXLBCX and RedConfirmDownloadHeadResponse. It carries
 * xsfnsrsbh, gmfnsrsbh, lrfsf, the lrrqq and lrrqz pair, hzfpxxqrdbh and the paging values, and
 * checks none of them.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

import kd.imc.bdm.lqpt.model.request.LqptRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;

/**
 * 红字确认单列表查询；lrfsf 录入方身份："0"销方、"1"购方；lrrqq/lrrqz 录入日期起止(yyyy-MM-dd)
 */
public class RedConfirmDownloadHeadRequest extends LqptRequest {

    private String xsfnsrsbh;

    private String gmfnsrsbh;

    /**
     * Nothing here limits lrfsf to the two codes in the class comment; any string is kept as
     * given.
     */
    private String lrfsf;

    /**
     * lrrqq and lrrqz are plain strings, so neither their format nor their start-before-end order
     * is checked here.
     */
    private String lrrqq;

    private String lrrqz;

    private String hzfpxxqrdbh;

    /**
     * Primitive ints default to 0 when a caller never sets paging.
     */
    private int pageNumber;

    private int pageSize;

    @Override
    public String apiType() {
        return "HZQRXXLBCX";
    }

    @Override
    public Class<?> responseType() {
        return RedConfirmDownloadHeadResponse.class;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getLrrqq() {
        return lrrqq;
    }

    public void setLrrqq(String lrrqq) {
        this.lrrqq = lrrqq;
    }

    public String getLrrqz() {
        return lrrqz;
    }

    public void setLrrqz(String lrrqz) {
        this.lrrqz = lrrqz;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

}
