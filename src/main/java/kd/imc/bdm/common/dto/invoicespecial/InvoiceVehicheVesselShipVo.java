/*
 * Invoice-side vehicle and vessel tax row with the same ten fields and dynamicFiled names as
 * BillVehicheVesselShipVo, except that the period start and end dates here have no annotation and
 * are declared first. The three amounts are BigDecimal and the rest are Strings, with getters and
 * setters only.
 */
package kd.imc.bdm.common.dto.invoicespecial;

import java.math.BigDecimal;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 代收车船税信息（vehichevesselships 分录）。
 */
public class InvoiceVehicheVesselShipVo {

    /**
     * The bill-side class ties these dates to periodstartdate and periodenddate, but no
     * dynamicFiled name is attached here, so of the period fields only periodDate has one in this
     * class.
     */
    private String periodStartDate;
    private String periodEndDate;
    // 保险单号
    @BeanFieldAnnotation(dynamicFiled = "policyno")
    private String policyNo;
    // 车船牌照号
    @BeanFieldAnnotation(dynamicFiled = "shipsno")
    private String shipsNo;
    // 车辆识别代码
    @BeanFieldAnnotation(dynamicFiled = "vehiclecode")
    private String vehicleCode;
    // 税款所属期
    @BeanFieldAnnotation(dynamicFiled = "perioddate")
    private String periodDate;
    /**
     * Amounts stay null until set, and the total is stored as given rather than recomputed from
     * the tax and the late fee.
     */
    @BeanFieldAnnotation(dynamicFiled = "vehiclevesselamount")
    private BigDecimal vehicleVesselAmount;
    // 滞纳金
    @BeanFieldAnnotation(dynamicFiled = "vehiclelateamount")
    private BigDecimal vehicleLateAmount;
    @BeanFieldAnnotation(dynamicFiled = "vehicletotalamount")
    private BigDecimal vehicleTotalAmount;

    public String getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(String periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public String getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(String periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public String getShipsNo() {
        return shipsNo;
    }

    public void setShipsNo(String shipsNo) {
        this.shipsNo = shipsNo;
    }

    public String getVehicleCode() {
        return vehicleCode;
    }

    public void setVehicleCode(String vehicleCode) {
        this.vehicleCode = vehicleCode;
    }

    public String getPeriodDate() {
        return periodDate;
    }

    public void setPeriodDate(String periodDate) {
        this.periodDate = periodDate;
    }

    public BigDecimal getVehicleVesselAmount() {
        return vehicleVesselAmount;
    }

    public void setVehicleVesselAmount(BigDecimal vehicleVesselAmount) {
        this.vehicleVesselAmount = vehicleVesselAmount;
    }

    public BigDecimal getVehicleLateAmount() {
        return vehicleLateAmount;
    }

    public void setVehicleLateAmount(BigDecimal vehicleLateAmount) {
        this.vehicleLateAmount = vehicleLateAmount;
    }

    public BigDecimal getVehicleTotalAmount() {
        return vehicleTotalAmount;
    }

    public void setVehicleTotalAmount(BigDecimal vehicleTotalAmount) {
        this.vehicleTotalAmount = vehicleTotalAmount;
    }
}
