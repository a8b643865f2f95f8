/*
 * Gathers the filters and paging for an invoice query. Dates and invoice numbers come as pairs of
 * Strings ending in S and E, alongside single-value filters for code, status, type, serial number
 * and seller taxpayer id, plus an int page number and page size. Nothing here parses, orders or
 * validates any field; the class only stores what its setters receive.
 */
package kd.imc.sim.common.vo.openapi;

public class InvoiceQueryVo {

    /**
     * All date bounds are plain Strings, so their format is whatever the caller sends, and this
     * class does not compare an S value with its E value.
     */
    private String cancelDateE;
    private String cancelDateS;
    private String createDateE;
    private String createDateS;
    private String invoiceCode;
    private String invoiceDateE;
    private String invoiceDateS;
    /**
     * The invoice number bounds are Strings too, and as text "10" sorts before "9", so any numeric
     * range check must convert them first.
     */
    private String invoiceNumberE;
    private String invoiceNumberS;
    private String invoiceStatus;
    private String invoiceType;
    /**
     * pageNo and pageSize are ints that read 0 if never set, and no lower bound is applied, so a
     * caller that forgets them passes 0 for both.
     */
    private int pageNo;
    private int pageSize;
    private String sellerTaxpayerId;
    private String serialNo;

    public String getCancelDateE() {
        return cancelDateE;
    }

    public void setCancelDateE(String cancelDateE) {
        this.cancelDateE = cancelDateE;
    }

    public String getCancelDateS() {
        return cancelDateS;
    }

    public void setCancelDateS(String cancelDateS) {
        this.cancelDateS = cancelDateS;
    }

    public String getCreateDateE() {
        return createDateE;
    }

    public void setCreateDateE(String createDateE) {
        this.createDateE = createDateE;
    }

    public String getCreateDateS() {
        return createDateS;
    }

    public void setCreateDateS(String createDateS) {
        this.createDateS = createDateS;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceDateE() {
        return invoiceDateE;
    }

    public void setInvoiceDateE(String invoiceDateE) {
        this.invoiceDateE = invoiceDateE;
    }

    public String getInvoiceDateS() {
        return invoiceDateS;
    }

    public void setInvoiceDateS(String invoiceDateS) {
        this.invoiceDateS = invoiceDateS;
    }

    public String getInvoiceNumberE() {
        return invoiceNumberE;
    }

    public void setInvoiceNumberE(String invoiceNumberE) {
        this.invoiceNumberE = invoiceNumberE;
    }

    public String getInvoiceNumberS() {
        return invoiceNumberS;
    }

    public void setInvoiceNumberS(String invoiceNumberS) {
        this.invoiceNumberS = invoiceNumberS;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
