/*
 * Holds the four String keys of an invoice stock query: device number, invoice type, tax number
 * and terminal number. Each setter stores its value without checks.
 */
package kd.imc.sim.common.vo.openapi;

public class InvoiceStockQueryVo {

    /**
     * Named deviceNo here, where QueryStockVo has equipmentNo and equipmentType in place of
     * deviceNo and invoiceType.
     */
    private String deviceNo;
    private String invoiceType;
    private String taxNo;
    private String terminalNo;

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }
}
