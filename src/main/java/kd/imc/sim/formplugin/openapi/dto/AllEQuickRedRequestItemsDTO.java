/*
 * Item bean that adds two original-line references to the inherited item fields; both are plain
 * strings with no checks.
 */
package kd.imc.sim.formplugin.openapi.dto;

import kd.imc.bdm.common.model.BaseInvoiceItem;

/**
 * 数电红冲明细。originalSeq、originaldetailRowNo 为对应的原蓝票明细序号。
 */
public class AllEQuickRedRequestItemsDTO extends BaseInvoiceItem {

    /**
     * Held as text, so any numeric sequence has to be converted by the caller.
     */
    private String originalSeq;
    private String originaldetailRowNo;

    public String getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(String originalSeq) {
        this.originalSeq = originalSeq;
    }

    public String getOriginaldetailRowNo() {
        return originaldetailRowNo;
    }

    public void setOriginaldetailRowNo(String originaldetailRowNo) {
        this.originaldetailRowNo = originaldetailRowNo;
    }
}
