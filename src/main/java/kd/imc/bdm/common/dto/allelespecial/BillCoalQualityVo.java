/*
 * Coal quality values for a coal invoice, kept as three annotated String fields with getters and
 * setters and no unit conversion or validation, so numeric readings arrive and leave as text.
 */
package kd.imc.bdm.common.dto.allelespecial;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * 煤炭质量信息（开具煤炭发票时填写）。
 */
public class BillCoalQualityVo {

    // 发热量
    @BeanFieldAnnotation(dynamicFiled = "coalheat")
    private String coalHeat;
    // 干基全硫
    @BeanFieldAnnotation(dynamicFiled = "totalsulfurindry")
    private String totalSulfurInDry;
    // 干燥无灰基挥发分
    @BeanFieldAnnotation(dynamicFiled = "dryashfreevolatilematter")
    private String dryAshFreeVolatileMatter;

    /**
     * Each getter and setter pair only reads or writes its field; a value that was never set comes
     * back as null.
     */
    public String getCoalHeat() {
        return coalHeat;
    }

    public void setCoalHeat(String coalHeat) {
        this.coalHeat = coalHeat;
    }

    public String getTotalSulfurInDry() {
        return totalSulfurInDry;
    }

    public void setTotalSulfurInDry(String totalSulfurInDry) {
        this.totalSulfurInDry = totalSulfurInDry;
    }

    public String getDryAshFreeVolatileMatter() {
        return dryAshFreeVolatileMatter;
    }

    public void setDryAshFreeVolatileMatter(String dryAshFreeVolatileMatter) {
        this.dryAshFreeVolatileMatter = dryAshFreeVolatileMatter;
    }
}
