/*
 * Plain data holder for the result of an invoice accounting query. It has five string fields, each
 * read and written through its own getter and setter, with no checks or conversion, so what a
 * caller sets is returned unchanged.
 */
package kd.imc.sim.formplugin.openapi.dto.response;

public class InvoiceAccountingQueryResponseDTO {

    /**
     * All five values are strings, the date included, so no format is enforced here; a field that
     * was never set reads back as null.
     */
    private String accountingStatus;
    private String vatStatus;
    private String invoiceNo;
    private String invoiceDate;
    private String ctStatus;

    public String getAccountingStatus() {
        return accountingStatus;
    }

    public void setAccountingStatus(String accountingStatus) {
        this.accountingStatus = accountingStatus;
    }

    public String getVatStatus() {
        return vatStatus;
    }

    public void setVatStatus(String vatStatus) {
        this.vatStatus = vatStatus;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getCtStatus() {
        return ctStatus;
    }

    public void setCtStatus(String ctStatus) {
        this.ctStatus = ctStatus;
    }
}
