/*
 * Two-digit string codes for special invoice categories; TRAVELER and VEHICHEVESSELSHIP carry no
 * descriptive comment.
 */
package kd.imc.sim.formplugin.openapi.constant;

public class AllESpecialType {
    /**
     * 不动产租赁
     */
    public static final String ESTATE_LEASE = "06";

    /**
     * 建筑服务。
     */
    public static final String BUILD = "03";

    /**
     * 不动产销售
     */
    public static final String ESTATE_SALE = "05";

    public static final String TRAVELER = "09";

    public static final String VEHICHEVESSELSHIP = "07";

}
