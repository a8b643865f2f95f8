package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 开票金额、税额的允许误差。
 */
public class InvoiceConstant {

    /** 金额误差 0.01 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
    /** 单行税额误差 0.06 */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");
    /** 整张发票税额误差 1.27 */
    public static final BigDecimal DIFF_127 = new BigDecimal("1.27");
}
