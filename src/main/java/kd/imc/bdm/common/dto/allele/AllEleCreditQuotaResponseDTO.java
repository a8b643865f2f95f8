/*
 * Holds a total and an available volume as BigDecimal values, stored and returned as set.
 */
package kd.imc.bdm.common.dto.allele;

import java.math.BigDecimal;

/**
 * 授信额度
 */
public class AllEleCreditQuotaResponseDTO {

    private BigDecimal totalVolume;

    /**
     * BigDecimal keeps exact decimals, and its equals also compares scale, so 1.0 and 1.00 are not
     * equal; compareTo treats them as equal.
     */
    private BigDecimal availableVolume;

    public BigDecimal getTotalVolume() {
        return totalVolume;
    }

    public void setTotalVolume(BigDecimal totalVolume) {
        this.totalVolume = totalVolume;
    }

    public BigDecimal getAvailableVolume() {
        return availableVolume;
    }

    public void setAvailableVolume(BigDecimal availableVolume) {
        this.availableVolume = availableVolume;
    }

}
