/*
 * Plain query bean that identifies one invoice by code, number, date and type, plus the seller's
 * taxpayer id. It has only accessors and no checks.
 */
package kd.imc.sim.formplugin.openapi.dto.request;

import java.util.Date;

public class InvoiceAccountingQueryRequestDTO {

    private String invoiceCode;
    /**
     * java.util.Date is mutable, and the getter and setter pass the same instance, so later
     * changes to it show through this bean.
     */
    private Date invoiceDate;
    private String invoiceNo;
    private String invoiceType;
    private String sellerTaxpayerId;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }
}
