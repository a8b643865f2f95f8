/*
 * Plain bean holding an invoice code and number, each a string with one getter and setter and no
 * checks.
 */
package kd.imc.sim.formplugin.openapi.dto;

public class VehicleInvoicePrintDTO {

    private String invoiceCode;
    private String invoiceNo;

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
