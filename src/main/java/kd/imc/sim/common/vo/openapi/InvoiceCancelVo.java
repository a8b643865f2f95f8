/*
 * Holds a request to cancel an invoice, named by invoice code, invoice number and seller taxpayer
 * id, together with a reason, an account and a canceler. Each field is a String that its setter
 * stores as given, with no validation.
 */
package kd.imc.sim.common.vo.openapi;

public class InvoiceCancelVo {

    private String abolishReason;
    private String account;
    private String canceler;
    /**
     * Kept as a String, so any leading zeros survive unchanged.
     */
    private String invoiceCode;
    private String invoiceNumber;
    private String sellerTaxpayerId;

    public String getAbolishReason() {
        return abolishReason;
    }

    public void setAbolishReason(String abolishReason) {
        this.abolishReason = abolishReason;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCanceler() {
        return canceler;
    }

    public void setCanceler(String canceler) {
        this.canceler = canceler;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }
}
