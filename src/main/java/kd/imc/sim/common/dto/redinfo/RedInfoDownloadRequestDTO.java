/*
 * Request for downloading red information forms, made of eleven string fields; some carry comments
 * naming the issuer machine number, issuer device number, start and end fill dates, form number
 * and download range, and the rest are used as they stand. Every getter and setter passes its
 * string through unchanged, so dates and ranges keep whatever format the caller supplies.
 */
package kd.imc.sim.common.dto.redinfo;

public class RedInfoDownloadRequestDTO {

    private String yqzt;
    // 开票方机号
    private String kjf_jh;
    /**
     * kjf_nsrsbh, xhf_nsrsbh and ghf_nsrsbh are separate strings; nothing here checks one against
     * another.
     */
    private String kjf_nsrsbh;
    // 开票方设备编号
    private String kjf_sbbh;
    // 起始填开日期
    private String qstkrq;
    // 结束填开日期
    private String jstkrq;
    private String xhf_nsrsbh;
    private String ghf_nsrsbh;
    // 信息表编号
    private String xxbbh;
    // 下载范围
    private String xzfw;
    /**
     * fpzl is a free string; no list of values is enforced here.
     */
    private String fpzl;

    public String getYqzt() {
        return yqzt;
    }

    public void setYqzt(String yqzt) {
        this.yqzt = yqzt;
    }

    public String getKjf_jh() {
        return kjf_jh;
    }

    public void setKjf_jh(String kjf_jh) {
        this.kjf_jh = kjf_jh;
    }

    public String getKjf_nsrsbh() {
        return kjf_nsrsbh;
    }

    public void setKjf_nsrsbh(String kjf_nsrsbh) {
        this.kjf_nsrsbh = kjf_nsrsbh;
    }

    public String getKjf_sbbh() {
        return kjf_sbbh;
    }

    public void setKjf_sbbh(String kjf_sbbh) {
        this.kjf_sbbh = kjf_sbbh;
    }

    public String getQstkrq() {
        return qstkrq;
    }

    public void setQstkrq(String qstkrq) {
        this.qstkrq = qstkrq;
    }

    public String getJstkrq() {
        return jstkrq;
    }

    public void setJstkrq(String jstkrq) {
        this.jstkrq = jstkrq;
    }

    public String getXhf_nsrsbh() {
        return xhf_nsrsbh;
    }

    public void setXhf_nsrsbh(String xhf_nsrsbh) {
        this.xhf_nsrsbh = xhf_nsrsbh;
    }

    public String getGhf_nsrsbh() {
        return ghf_nsrsbh;
    }

    public void setGhf_nsrsbh(String ghf_nsrsbh) {
        this.ghf_nsrsbh = ghf_nsrsbh;
    }

    public String getXxbbh() {
        return xxbbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public String getXzfw() {
        return xzfw;
    }

    public void setXzfw(String xzfw) {
        this.xzfw = xzfw;
    }

    public String getFpzl() {
        return fpzl;
    }

    public void setFpzl(String fpzl) {
        this.fpzl = fpzl;
    }
}
