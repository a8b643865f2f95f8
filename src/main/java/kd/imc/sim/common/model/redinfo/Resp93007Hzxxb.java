/*
 * Describes one entry of Resp93007's hzxxb list. It has twelve text fields, two decimals (hjje and
 * hjse), one Date and a nested list of Resp93007Fyxm. Values are only stored and returned; nothing
 * is derived or validated.
 */
package kd.imc.sim.common.model.redinfo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class Resp93007Hzxxb {

    /**
     * This is the only Date field. The rest are text, decimals or the nested list.
     */
    private Date date;
    private String fpdm;
    private String fphm;
    /**
     * One Resp93007Fyxm per entry. The list is null until set, so callers that iterate it must
     * check for null first.
     */
    private List<Resp93007Fyxm> fyxm;
    private String gfmc;
    private String gfsh;
    /**
     * hjje and hjse are decimals, unlike the text fields around them.
     */
    private BigDecimal hjje;
    private BigDecimal hjse;
    private String invoicetype;
    private String sqdh;
    private String xfmc;
    private String xfsh;
    private String xxbbh;
    private String xxbzt;
    private String zhsj;
    private String ztms;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public List<Resp93007Fyxm> getFyxm() {
        return fyxm;
    }

    public void setFyxm(List<Resp93007Fyxm> fyxm) {
        this.fyxm = fyxm;
    }

    public String getGfmc() {
        return gfmc;
    }

    public void setGfmc(String gfmc) {
        this.gfmc = gfmc;
    }

    public String getGfsh() {
        return gfsh;
    }

    public void setGfsh(String gfsh) {
        this.gfsh = gfsh;
    }

    public BigDecimal getHjje() {
        return hjje;
    }

    public void setHjje(BigDecimal hjje) {
        this.hjje = hjje;
    }

    public BigDecimal getHjse() {
        return hjse;
    }

    public void setHjse(BigDecimal hjse) {
        this.hjse = hjse;
    }

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getSqdh() {
        return sqdh;
    }

    public void setSqdh(String sqdh) {
        this.sqdh = sqdh;
    }

    public String getXfmc() {
        return xfmc;
    }

    public void setXfmc(String xfmc) {
        this.xfmc = xfmc;
    }

    public String getXfsh() {
        return xfsh;
    }

    public void setXfsh(String xfsh) {
        this.xfsh = xfsh;
    }

    public String getXxbbh() {
        return xxbbh;
    }

    public void setXxbbh(String xxbbh) {
        this.xxbbh = xxbbh;
    }

    public String getXxbzt() {
        return xxbzt;
    }

    public void setXxbzt(String xxbzt) {
        this.xxbzt = xxbzt;
    }

    public String getZhsj() {
        return zhsj;
    }

    public void setZhsj(String zhsj) {
        this.zhsj = zhsj;
    }

    public String getZtms() {
        return ztms;
    }

    public void setZtms(String ztms) {
        this.ztms = ztms;
    }
}
