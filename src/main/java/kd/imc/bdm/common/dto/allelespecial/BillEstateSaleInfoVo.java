/*
 * Declares no fields or methods, so an instance carries no data.
 */
package kd.imc.bdm.common.dto.allelespecial;

public class BillEstateSaleInfoVo {
}
