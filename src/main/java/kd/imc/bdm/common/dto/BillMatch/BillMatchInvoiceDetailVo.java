/*
 * One invoice line matched to a bill detail. The invoice code and number identify the invoice, seq
 * and originalSeq identify the line, and matchAmount, matchTaxAmount and matchNum hold the matched
 * amount, tax and quantity. It is a plain bean with no checks.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.math.BigDecimal;

public class BillMatchInvoiceDetailVo {

    private String invoiceNo;
    /**
     * originalSeq is text while seq is a primitive int, so an unset seq reads 0 and an unset
     * originalSeq reads null.
     */
    private String originalSeq;
    private int seq;
    private String invoiceCode;
    private BigDecimal matchAmount;
    private BigDecimal matchTaxAmount;
    /**
     * The quantity is a BigDecimal here, while BillDetailVo keeps its quantity as text, so copying
     * between them needs a conversion.
     */
    private BigDecimal matchNum;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(String originalSeq) {
        this.originalSeq = originalSeq;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public BigDecimal getMatchAmount() {
        return matchAmount;
    }

    public void setMatchAmount(BigDecimal matchAmount) {
        this.matchAmount = matchAmount;
    }

    public BigDecimal getMatchTaxAmount() {
        return matchTaxAmount;
    }

    public void setMatchTaxAmount(BigDecimal matchTaxAmount) {
        this.matchTaxAmount = matchTaxAmount;
    }

    public BigDecimal getMatchNum() {
        return matchNum;
    }

    public void setMatchNum(BigDecimal matchNum) {
        this.matchNum = matchNum;
    }
}
