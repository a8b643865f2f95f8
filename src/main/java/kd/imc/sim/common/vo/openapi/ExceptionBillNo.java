/*
 * Collects the outcome for one bill that hit an exception: its id and number, source type, an
 * error code and message, the invoice ids and messages that failed, a mark value, and two sets of
 * DynamicObject rows. It has no behaviour beyond getters and setters, and every setter keeps the
 * reference it is given.
 */
package kd.imc.sim.common.vo.openapi;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class ExceptionBillNo {

    /**
     * A long primitive, so it reads 0 until setBillId is called.
     */
    private long billId;
    private String billNo;
    private String billSourceType;
    private String errorCode;
    private List<Long> failInvoiceIds;
    private List<String> failMessageList;
    // 处理结果：1 可回退
    private int mark;
    private String message;
    /**
     * Both sets are stored as passed in. This class neither creates them nor guards against null,
     * so callers must check before iterating.
     */
    private Set<DynamicObject> redConfirms;
    private Set<DynamicObject> redInfos;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillSourceType() {
        return billSourceType;
    }

    public void setBillSourceType(String billSourceType) {
        this.billSourceType = billSourceType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<Long> getFailInvoiceIds() {
        return failInvoiceIds;
    }

    public void setFailInvoiceIds(List<Long> failInvoiceIds) {
        this.failInvoiceIds = failInvoiceIds;
    }

    public List<String> getFailMessageList() {
        return failMessageList;
    }

    public void setFailMessageList(List<String> failMessageList) {
        this.failMessageList = failMessageList;
    }

    /**
     * mark is an int, so it reads 0 until setMark is called, which is not the value 1 noted at the
     * field.
     */
    public int getMark() {
        return mark;
    }

    public void setMark(int mark) {
        this.mark = mark;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Set<DynamicObject> getRedConfirms() {
        return redConfirms;
    }

    public void setRedConfirms(Set<DynamicObject> redConfirms) {
        this.redConfirms = redConfirms;
    }

    public Set<DynamicObject> getRedInfos() {
        return redInfos;
    }

    public void setRedInfos(Set<DynamicObject> redInfos) {
        this.redInfos = redInfos;
    }
}
