/*
 * Extends BillVo with one extra billAmount value, exposed through a plain getter and setter pair.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.BillVo;

public class BillScanErpVo extends BillVo {
 private BigDecimal billAmount;

    public BigDecimal getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(BigDecimal billAmount) {
        this.billAmount = billAmount;
    }
}
