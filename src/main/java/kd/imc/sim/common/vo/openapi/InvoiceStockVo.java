/*
 * Returns the result of a stock query: a success flag with an error message, and four stock values
 * kept as Strings. It is a plain holder, and no field is derived from another.
 */
package kd.imc.sim.common.vo.openapi;

public class InvoiceStockVo {

    private String errorMsg;
    /**
     * Stock values are Strings, so a caller needing arithmetic must parse them and handle
     * non-numeric text.
     */
    private String invoiceStock;
    private String specialInvoiceStock;
    /**
     * A primitive boolean, so it is false until setSuccess(true) is called. Its getter is named
     * getSuccess rather than isSuccess.
     */
    private boolean success;
    private String eInvoiceStock;
    private String eSpecialInvoiceStock;

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getInvoiceStock() {
        return invoiceStock;
    }

    public void setInvoiceStock(String invoiceStock) {
        this.invoiceStock = invoiceStock;
    }

    public String getSpecialInvoiceStock() {
        return specialInvoiceStock;
    }

    public void setSpecialInvoiceStock(String specialInvoiceStock) {
        this.specialInvoiceStock = specialInvoiceStock;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String geteInvoiceStock() {
        return eInvoiceStock;
    }

    public void seteInvoiceStock(String eInvoiceStock) {
        this.eInvoiceStock = eInvoiceStock;
    }

    public String geteSpecialInvoiceStock() {
        return eSpecialInvoiceStock;
    }

    public void seteSpecialInvoiceStock(String eSpecialInvoiceStock) {
        this.eSpecialInvoiceStock = eSpecialInvoiceStock;
    }
}
