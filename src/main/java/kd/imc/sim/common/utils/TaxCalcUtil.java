package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 税额计算工具
 */
public class TaxCalcUtil {

    /**
     * 计算税额，保留两位
     *
     * @param amount     金额
     * @param deduction  扣除额，可为空
     * @param taxRate    税率（小数或百分数形式，如 0.13、13%）
     * @param includeTax 金额是否含税
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean includeTax) {
        return calTax(amount, deduction, toRate(taxRate), includeTax, false, 2);
    }

    /**
     * 计算税额
     *
     * @param amount     金额
     * @param deduction  扣除额，可为空；差额征税时按（金额-扣除额）计税
     * @param taxRate    税率（小数）
     * @param includeTax 金额是否含税；含税时税额 = (金额-扣除额) / (1+税率) * 税率
     * @param roundDown  是否截位（否则四舍五入）
     * @param scale      保留位数
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, BigDecimal taxRate, boolean includeTax,
            boolean roundDown, int scale) {
        if (amount == null || taxRate == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal base = deduction == null ? amount : amount.subtract(deduction);
        RoundingMode mode = roundDown ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        if (includeTax) {
            return base.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), scale, mode);
        }
        return base.multiply(taxRate).setScale(scale, mode);
    }

    private static BigDecimal toRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return BigDecimal.ZERO;
        }
        String rate = taxRate.trim();
        if (rate.endsWith("%")) {
            return new BigDecimal(rate.substring(0, rate.length() - 1)).divide(new BigDecimal(100));
        }
        BigDecimal value = new BigDecimal(rate);
        // 整数形式的税率（如 13）按百分数处理
        return value.compareTo(BigDecimal.ONE) >= 0 ? value.divide(new BigDecimal(100)) : value;
    }
}
