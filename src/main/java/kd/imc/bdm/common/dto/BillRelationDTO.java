/*
 * Holds one link between a source bill, optionally one of its rows, and a target bill, with the
 * target's number and table name.
 */
package kd.imc.bdm.common.dto;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 单据与发票的关联（sim_bill_inv_relation）。
 */
public class BillRelationDTO {

    // 单据明细 id
    @BeanFieldAnnotation(dynamicFiled = "sbillentryid")
    private Long sDetailId;
    /**
     * billSourceId is a string with no annotation key, while the ids around it are boxed Longs
     * that stay null until set.
     */
    private String billSourceId;
    @BeanFieldAnnotation(dynamicFiled = "sbillid")
    private Long sBillId;
    @BeanFieldAnnotation(dynamicFiled = "tbillid")
    private Long tBillId;
    @BeanFieldAnnotation(dynamicFiled = "tbillno")
    private String tBillNo;
    @BeanFieldAnnotation(dynamicFiled = "ttable")
    private String tTable;

    /**
     * The lower-case letter after get keeps the JavaBeans property name as sDetailId; a getter
     * named getSDetailId would be introspected as SDetailId instead.
     */
    public Long getsDetailId() {
        return sDetailId;
    }

    public void setsDetailId(Long sDetailId) {
        this.sDetailId = sDetailId;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public void setsBillId(Long sBillId) {
        this.sBillId = sBillId;
    }

    public Long gettBillId() {
        return tBillId;
    }

    public void settBillId(Long tBillId) {
        this.tBillId = tBillId;
    }

    public String gettBillNo() {
        return tBillNo;
    }

    public void settBillNo(String tBillNo) {
        this.tBillNo = tBillNo;
    }

    public String gettTable() {
        return tTable;
    }

    public void settTable(String tTable) {
        this.tTable = tTable;
    }
}
