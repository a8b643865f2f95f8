/*
 * The result of matching one bill detail line against invoice lines. It holds the detail id, the
 * matched amount, tax and total, a message, and the list of matched invoice lines, each a
 * BillMatchInvoiceDetailVo. It is a plain bean with no derived values.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.math.BigDecimal;
import java.util.List;

public class BillMatchDetailVo {

    /**
     * Null until set; the setter stores the caller's list reference, so later changes to that list
     * show through here.
     */
    private List<BillMatchInvoiceDetailVo> invoiceDetail;
    private BigDecimal matchAmount;
    private BigDecimal matchTaxAmount;
    /**
     * Stored separately, not computed from matchAmount and matchTaxAmount, so the three can
     * disagree if they are set inconsistently.
     */
    private BigDecimal matchTotalAmount;
    private String detailId;
    /**
     * Free text; nothing here sets it.
     */
    private String message;

    public List<BillMatchInvoiceDetailVo> getInvoiceDetail() {
        return invoiceDetail;
    }

    public void setInvoiceDetail(List<BillMatchInvoiceDetailVo> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }

    public BigDecimal getMatchAmount() {
        return matchAmount;
    }

    public void setMatchAmount(BigDecimal matchAmount) {
        this.matchAmount = matchAmount;
    }

    public BigDecimal getMatchTaxAmount() {
        return matchTaxAmount;
    }

    public void setMatchTaxAmount(BigDecimal matchTaxAmount) {
        this.matchTaxAmount = matchTaxAmount;
    }

    public BigDecimal getMatchTotalAmount() {
        return matchTotalAmount;
    }

    public void setMatchTotalAmount(BigDecimal matchTotalAmount) {
        this.matchTotalAmount = matchTotalAmount;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
