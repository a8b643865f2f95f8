package kd.imc.sim.common.constant;

/**
 * 校验的对象：开票申请单或发票。
 */
public enum ValidTypeEnum {

    BILL,
    INVOICE
}
