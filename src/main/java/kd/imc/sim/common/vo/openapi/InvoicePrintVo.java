/*
 * Describes one print job: the device, the invoice by type, code and number, the seller taxpayer
 * id, and an int flag choosing what to print. It is a plain holder with getters and setters.
 */
package kd.imc.sim.common.vo.openapi;

public class InvoicePrintVo {

    private String deviceNo;
    // 打印类型：0 发票，1 清单
    private int inventoryFlag;
    private String invoiceCode;
    private String invoiceNumber;
    private String invoiceType;
    private String sellerTaxpayerId;

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    /**
     * Being an int, the flag reads 0 when setInventoryFlag is never called, which selects the
     * first case listed at the field. Nothing here rejects values other than 0 or 1.
     */
    public int getInventoryFlag() {
        return inventoryFlag;
    }

    public void setInventoryFlag(int inventoryFlag) {
        this.inventoryFlag = inventoryFlag;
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
