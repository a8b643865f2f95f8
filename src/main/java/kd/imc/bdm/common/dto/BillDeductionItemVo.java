/*
 * Declares no fields or methods of its own.
 */
package kd.imc.bdm.common.dto;

public class BillDeductionItemVo {
}
