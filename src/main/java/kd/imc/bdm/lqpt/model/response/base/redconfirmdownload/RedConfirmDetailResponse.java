/*
 * Full record for one entry, with its lines in hzqrdmxList as RedConfirmDetailItem objects. It
 * repeats all six fields of RedConfirmDownloadHeadItem under the same names and types, so a caller
 * can match the two on any of them. Code fields (the Dm names) and date strings are kept as plain
 * text; the four amount fields are BigDecimal and stay null, not zero, when absent. The class
 * holds values only: nothing here computes or checks one field from another.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.List;

/**
 * 红字确认单详情：lrfsf 录入方身份，hzqrxxztDm 确认单状态，chyyDm 冲红原因，lzfp* 蓝字发票，hzcxje/hzcxse 红字冲销金额/税额
 */
public class RedConfirmDetailResponse {

    private String uuid;

    private String hzfpxxqrdbh;

    private String lrfsf;

    /**
     * Kept as text; compare with string equality, not numerically, since "01" and "1" differ.
     */
    private String hzqrxxztDm;

    /**
     * Dates here (lrrq, lzkprq, hzkprq) are raw strings with no format enforced.
     */
    private String lrrq;

    private String chyyDm;

    private String xsfnsrsbh;

    private String xsfmc;

    private String gmfnsrsbh;

    private String gmfmc;

    private String lzfppzDm;

    private String lzfpdm;

    private String lzfphm;

    private String lzkprq;

    /**
     * lzhjje and lzhjse are BigDecimal, so sums keep exact digits; add them only after null
     * checks, since an absent value stays null.
     */
    private BigDecimal lzhjje;

    private BigDecimal lzhjse;

    /**
     * Nothing here checks hzcxje and hzcxse against lzhjje and lzhjse, or checks their signs; any
     * such limit must be applied by the code using this object.
     */
    private BigDecimal hzcxje;

    private BigDecimal hzcxse;

    private String hzfphm;

    private String hzkprq;

    /**
     * Null when never set; iterate only after a null check.
     */
    private List<RedConfirmDetailItem> hzqrdmxList;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

    public String getChyyDm() {
        return chyyDm;
    }

    public void setChyyDm(String chyyDm) {
        this.chyyDm = chyyDm;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public String getLzfpdm() {
        return lzfpdm;
    }

    public void setLzfpdm(String lzfpdm) {
        this.lzfpdm = lzfpdm;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public BigDecimal getLzhjje() {
        return lzhjje;
    }

    public void setLzhjje(BigDecimal lzhjje) {
        this.lzhjje = lzhjje;
    }

    public BigDecimal getLzhjse() {
        return lzhjse;
    }

    public void setLzhjse(BigDecimal lzhjse) {
        this.lzhjse = lzhjse;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public void setHzfphm(String hzfphm) {
        this.hzfphm = hzfphm;
    }

    public String getHzkprq() {
        return hzkprq;
    }

    public void setHzkprq(String hzkprq) {
        this.hzkprq = hzkprq;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public List<RedConfirmDetailItem> getHzqrdmxList() {
        return hzqrdmxList;
    }

    /**
     * Keeps the caller's list by reference, not a copy.
     */
    public void setHzqrdmxList(List<RedConfirmDetailItem> hzqrdmxList) {
        this.hzqrdmxList = hzqrdmxList;
    }

}
