/*
 * Carries twelve fields through plain getters and setters, with no checks or conversion. je and se
 * are BigDecimal, and the other ten are kept as strings, so any numeric parsing is up to the
 * caller. Resp93007Hzxxb holds a list of these in fyxm.
 */
package kd.imc.sim.common.model.redinfo;

import java.math.BigDecimal;

public class Resp93007Fyxm {

    private String dw;
    private String ggxh;
    /**
     * je and se are the only decimal fields in this class.
     */
    private BigDecimal je;
    private String lslbs;
    private BigDecimal se;
    private String sl;
    private String spbm;
    private String spdj;
    private String spmc;
    private String spsl;
    private String yhzcbs;
    private String zzstsgl;

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public String getLslbs() {
        return lslbs;
    }

    public void setLslbs(String lslbs) {
        this.lslbs = lslbs;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }

    public String getSl() {
        return sl;
    }

    public void setSl(String sl) {
        this.sl = sl;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getSpdj() {
        return spdj;
    }

    public void setSpdj(String spdj) {
        this.spdj = spdj;
    }

    public String getSpmc() {
        return spmc;
    }

    public void setSpmc(String spmc) {
        this.spmc = spmc;
    }

    public String getSpsl() {
        return spsl;
    }

    public void setSpsl(String spsl) {
        this.spsl = spsl;
    }

    public String getYhzcbs() {
        return yhzcbs;
    }

    public void setYhzcbs(String yhzcbs) {
        this.yhzcbs = yhzcbs;
    }

    public String getZzstsgl() {
        return zzstsgl;
    }

    public void setZzstsgl(String zzstsgl) {
        this.zzstsgl = zzstsgl;
    }
}
