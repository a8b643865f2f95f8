/*
 * One element of RedConfirmDetailResponse.hzqrdmxList, a plain bean with two String keys and five
 * BigDecimal values and no logic.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

/**
 * 红字确认单明细：xh 序号，lzmxxh 蓝字发票明细序号
 */
public class RedConfirmDetailItem {

    /**
     * A String, so ordering lines by xh compares text: "10" comes before "9" unless it is parsed
     * as a number.
     */
    private String xh;

    private String lzmxxh;

    private String sphfwssflhbbm;

    private String hwhyslwfwmc;

    private String ggxh;

    private String dw;

    /**
     * The BigDecimal fields keep the exact scale they were given, so 1.0 and 1.00 are not equals()
     * though compareTo() finds them equal; each stays null, not zero, when unset.
     */
    private BigDecimal fpspsl;

    private BigDecimal fpspdj;

    private BigDecimal je;

    private BigDecimal sl;

    /**
     * No relation among je, sl and se is computed or enforced here.
     */
    private BigDecimal se;

    public String getXh() {
        return xh;
    }

    public void setXh(String xh) {
        this.xh = xh;
    }

    public String getLzmxxh() {
        return lzmxxh;
    }

    public void setLzmxxh(String lzmxxh) {
        this.lzmxxh = lzmxxh;
    }

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.sphfwssflhbbm = sphfwssflhbbm;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.hwhyslwfwmc = hwhyslwfwmc;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }

    public BigDecimal getFpspsl() {
        return fpspsl;
    }

    public void setFpspsl(BigDecimal fpspsl) {
        this.fpspsl = fpspsl;
    }

    public BigDecimal getFpspdj() {
        return fpspdj;
    }

    public void setFpspdj(BigDecimal fpspdj) {
        this.fpspdj = fpspdj;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public BigDecimal getSl() {
        return sl;
    }

    public void setSl(BigDecimal sl) {
        this.sl = sl;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }

}
