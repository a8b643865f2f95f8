/*
 * Names the kinds of object a validation can target, and BILL is the only one defined.
 */
package kd.imc.sim.common.constant;

/**
 * 校验的对象：开票申请单。
 */
public enum ValidTypeEnum {

    BILL
}
