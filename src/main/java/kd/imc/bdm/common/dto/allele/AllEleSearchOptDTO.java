/*
 * Query conditions for an invoice lookup: invoice code and number, the qdInvoiceNo value, invoice
 * type, a dataType int, paging, and a start and end time. AllEleQueryFullInvoicesDTO wraps one of
 * these as its searchOpt. All values are stored as set, with no checks.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电发票查询条件
 */
public class AllEleSearchOptDTO {

    private String invoiceCode;

    private String invoiceNo;

    private String qdInvoiceNo;

    private String invoiceType;

    /**
     * dataType, pageNo and pageSize are primitive ints that read 0 until set, so a zero cannot be
     * told apart from an unset value.
     */
    private int dataType;

    private int pageNo;

    private int pageSize;

    /**
     * Start and end times are strings; no format, and no order between them, is checked here.
     */
    private String startTime;

    private String endTime;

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

    public String getQdInvoiceNo() {
        return qdInvoiceNo;
    }

    public void setQdInvoiceNo(String qdInvoiceNo) {
        this.qdInvoiceNo = qdInvoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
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

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

}
