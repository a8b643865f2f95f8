/*
 * Declares an empty public class with no fields or methods.
 */
package kd.imc.bdm.common.dto;

public class BillFreightItemVo {
}
