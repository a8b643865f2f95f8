/*
 * Maps four taxation modes to the string codes stored in taxedtype. No constant uses "1".
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（taxedtype）。
 */
public enum TaxedTypeEnum {

    /** 普通征税 */
    normal("0"),
    /** 差额征税 */
    deduction("2"),
    /** 数电差额征税（差额开票） */
    all_e_deduction("3"),
    /** 数电减按征税 */
    all_e_reduced_tax("4");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
