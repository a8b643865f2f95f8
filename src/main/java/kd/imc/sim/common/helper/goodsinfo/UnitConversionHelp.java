/*
 * Rewrites a bill detail's quantity, unit price and unit to the invoice item's unit, using the
 * item's conversionrate. Quantity is multiplied by the rate and price is divided by it, so
 * quantity times price holds apart from rounding. The price is then cut to the invoice type's
 * digit limits by PriceHelper.getValue.
 */
package kd.imc.sim.common.helper.goodsinfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;

/**
 * 默认物料的单位换算：明细单位与开票项单位不同时，按开票项的换算率（1 明细单位 = 换算率 × 开票项单位）换算数量与单价
 */
public class UnitConversionHelp {

    public void setUnitConversion(DynamicObject goodsInfo, BillDetailVo detail, boolean isAllEle) {
        String goodsUnit = goodsInfo.getString("unit");
        // Nothing changes when the item has no unit, or when both units already match.
        if (StringUtils.isBlank(goodsUnit) || goodsUnit.equals(detail.getUnits())) {
            return;
        }
        // A detail with no unit just takes the item's unit. Quantity and price stay as they are.
        if (StringUtils.isBlank(detail.getUnits())) {
            detail.setUnits(goodsUnit);
            return;
        }
        BigDecimal rate = DynamicObjectUtil.checkDynamicObjectHasField(goodsInfo, "conversionrate")
                ? goodsInfo.getBigDecimal("conversionrate") : null;
        // A missing field, a null rate, or a zero or negative rate leaves the detail untouched,
        // unit included. This also keeps the division below away from zero.
        if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        if (StringUtils.isNotBlank(detail.getQuantity())) {
            // Example: quantity 2 at price 10 with rate 5 becomes quantity 10 at price 2.
            BigDecimal quantity = new BigDecimal(detail.getQuantity()).multiply(rate);
            detail.setQuantity(quantity.stripTrailingZeros().toPlainString());
        }
        if (StringUtils.isNotBlank(detail.getPrice())) {
            BigDecimal price = new BigDecimal(detail.getPrice()).divide(rate, 15, RoundingMode.HALF_UP);
            detail.setPrice(PriceHelper.getValue(price, isAllEle).toPlainString());
        }
        // The unit is switched only after quantity and price have been scaled.
        detail.setUnits(goodsUnit);
    }
}
