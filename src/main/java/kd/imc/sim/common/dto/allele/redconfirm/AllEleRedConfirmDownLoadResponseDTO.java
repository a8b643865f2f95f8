/*
 * Carries one red confirmation bill as plain values: header strings for the bill, its buyer and
 * seller, the red invoice and the blue invoice it refers to, BigDecimal amounts for both invoices,
 * and a list of item records. Each getter returns the field as stored and each setter assigns it
 * directly, with no checks, defaults or conversions, so any field never set stays null.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

import java.math.BigDecimal;
import java.util.List;

/**
 * 红字确认单
 */
public class AllEleRedConfirmDownLoadResponseDTO {

    /**
     * Identifier of the bill on the tax side; the item download request carries a field of the
     * same name, together with a seller tax number, to ask for this bill's items.
     */
    private String govRedConfirmBillUuid;

    private String redConfirmBillNo;

    /**
     * Status kept as an uninterpreted string; this class defines no set of allowed values.
     */
    private String redConfirmBillStatus;

    /**
     * Dates here and in the other date fields are strings, so no format is parsed or checked when
     * they are set.
     */
    private String redConfirmEnterDate;

    private String redReason;

    private String enterIdentity;

    private String buyerTaxNo;

    private String buyerName;

    private String salerTaxNo;

    private String salerName;

    private String redInvoiceNo;

    private String redInvoiceDate;

    /**
     * Amounts are BigDecimal and may be null; nothing here ties the tax amount to the invoice
     * amount or checks their sign.
     */
    private BigDecimal redInvoiceAmount;

    private BigDecimal redTaxAmount;

    /**
     * Type, code, number and date of the blue invoice are held apart from the red invoice fields
     * above, so both invoices can be read side by side.
     */
    private String blueInvoiceType;

    private String blueInvoiceCode;

    private String blueInvoiceNo;

    private String blueInvoiceDate;

    private BigDecimal blueInvoiceAmount;

    private BigDecimal blueTaxAmount;

    /**
     * Item records of the bill; the setter stores the given list itself, so later changes to that
     * list show through the getter, which returns null until a list is set.
     */
    private List<AllEleRedConfirmDownLoadItemDTO> items;

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getRedConfirmBillStatus() {
        return redConfirmBillStatus;
    }

    public void setRedConfirmBillStatus(String redConfirmBillStatus) {
        this.redConfirmBillStatus = redConfirmBillStatus;
    }

    public String getRedConfirmEnterDate() {
        return redConfirmEnterDate;
    }

    public void setRedConfirmEnterDate(String redConfirmEnterDate) {
        this.redConfirmEnterDate = redConfirmEnterDate;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getEnterIdentity() {
        return enterIdentity;
    }

    public void setEnterIdentity(String enterIdentity) {
        this.enterIdentity = enterIdentity;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getRedInvoiceNo() {
        return redInvoiceNo;
    }

    public void setRedInvoiceNo(String redInvoiceNo) {
        this.redInvoiceNo = redInvoiceNo;
    }

    public String getRedInvoiceDate() {
        return redInvoiceDate;
    }

    public void setRedInvoiceDate(String redInvoiceDate) {
        this.redInvoiceDate = redInvoiceDate;
    }

    public BigDecimal getRedInvoiceAmount() {
        return redInvoiceAmount;
    }

    public void setRedInvoiceAmount(BigDecimal redInvoiceAmount) {
        this.redInvoiceAmount = redInvoiceAmount;
    }

    public BigDecimal getRedTaxAmount() {
        return redTaxAmount;
    }

    public void setRedTaxAmount(BigDecimal redTaxAmount) {
        this.redTaxAmount = redTaxAmount;
    }

    public String getBlueInvoiceType() {
        return blueInvoiceType;
    }

    public void setBlueInvoiceType(String blueInvoiceType) {
        this.blueInvoiceType = blueInvoiceType;
    }

    public String getBlueInvoiceCode() {
        return blueInvoiceCode;
    }

    public void setBlueInvoiceCode(String blueInvoiceCode) {
        this.blueInvoiceCode = blueInvoiceCode;
    }

    public String getBlueInvoiceNo() {
        return blueInvoiceNo;
    }

    public void setBlueInvoiceNo(String blueInvoiceNo) {
        this.blueInvoiceNo = blueInvoiceNo;
    }

    public String getBlueInvoiceDate() {
        return blueInvoiceDate;
    }

    public void setBlueInvoiceDate(String blueInvoiceDate) {
        this.blueInvoiceDate = blueInvoiceDate;
    }

    public BigDecimal getBlueInvoiceAmount() {
        return blueInvoiceAmount;
    }

    public void setBlueInvoiceAmount(BigDecimal blueInvoiceAmount) {
        this.blueInvoiceAmount = blueInvoiceAmount;
    }

    public BigDecimal getBlueTaxAmount() {
        return blueTaxAmount;
    }

    public void setBlueTaxAmount(BigDecimal blueTaxAmount) {
        this.blueTaxAmount = blueTaxAmount;
    }

    public List<AllEleRedConfirmDownLoadItemDTO> getItems() {
        return items;
    }

    public void setItems(List<AllEleRedConfirmDownLoadItemDTO> items) {
        this.items = items;
    }

}
