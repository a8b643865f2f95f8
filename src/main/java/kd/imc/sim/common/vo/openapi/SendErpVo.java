/*
 * Message object that carries a bill's status, message text, seller tax number and bill number
 * back to the business system. The static factory fills all four fields in one call, and the
 * setters allow the object to be built field by field.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 回传给业务系统（ERP）的单据状态消息。
 */
public class SendErpVo {

    // 状态，如 bill.check.error
    private String status;
    private String message;
    // 销方税号
    private String taxNo;
    private String billNo;

    /**
     * Sets each field straight from its argument without checks, so a null argument leaves the
     * matching field null.
     */
    public static SendErpVo createMsg(String status, String message, String taxNo, String billNo) {
        SendErpVo vo = new SendErpVo();
        vo.setStatus(status);
        vo.setMessage(message);
        vo.setTaxNo(taxNo);
        vo.setBillNo(billNo);
        return vo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
