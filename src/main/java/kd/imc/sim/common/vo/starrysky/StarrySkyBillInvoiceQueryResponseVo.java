/*
 * Holds one bill's status fields and amounts together with its relation records and
 * StarrySkyInvoiceVo invoices. The scalar fields carry a BeanFieldAnnotation naming a lowercase
 * key, while the two lists carry none. The list getters never return null; the other getters
 * return null when unset.
 */
package kd.imc.sim.common.vo.starrysky;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.dto.BillRelationDTO;

public class StarrySkyBillInvoiceQueryResponseVo {

    @BeanFieldAnnotation(dynamicFiled = "billno")
    private String billNo;

    @BeanFieldAnnotation(dynamicFiled = "confirmstate")
    private String confirmState;

    @BeanFieldAnnotation(dynamicFiled = "validstate")
    private String validState;

    /**
     * The annotated key, mainissuedamount, does not follow the field name, unlike the other
     * annotated fields here.
     */
    @BeanFieldAnnotation(dynamicFiled = "mainissuedamount")
    private BigDecimal issuedAmount;

    @BeanFieldAnnotation(dynamicFiled = "surplusamount")
    private BigDecimal surplusAmount;

    @BeanFieldAnnotation(dynamicFiled = "closestatus")
    private String closeStatus;

    @BeanFieldAnnotation(dynamicFiled = "invoicetype")
    private String invoiceType;


    /**
     * Unlike the fields above, relations and invoices carry no BeanFieldAnnotation.
     */
    private List<BillRelationDTO> relations;

    private List<StarrySkyInvoiceVo> invoices;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getConfirmState() {
        return confirmState;
    }

    public void setConfirmState(String confirmState) {
        this.confirmState = confirmState;
    }

    public String getValidState() {
        return validState;
    }

    public void setValidState(String validState) {
        this.validState = validState;
    }

    public BigDecimal getIssuedAmount() {
        return issuedAmount;
    }

    public void setIssuedAmount(BigDecimal issuedAmount) {
        this.issuedAmount = issuedAmount;
    }

    public BigDecimal getSurplusAmount() {
        return surplusAmount;
    }

    public void setSurplusAmount(BigDecimal surplusAmount) {
        this.surplusAmount = surplusAmount;
    }

    public List<BillRelationDTO> getRelations() {
        // When the field is null a new empty list is built on each call and not stored, so
        // setRelations(null) then getRelations().add(r) loses r and a second getRelations() is
        // again empty; call setRelations with a list before adding.
        return relations == null ? new ArrayList<>(1) : relations;
    }

    public void setRelations(List<BillRelationDTO> relations) {
        this.relations = relations;
    }

    public List<StarrySkyInvoiceVo> getInvoices() {
        // Same fallback as getRelations: with invoices null, each call returns a fresh ArrayList
        // of initial capacity 1, so items added to it are dropped.
        return invoices == null ? new ArrayList<>(1) : invoices;
    }

    public void setInvoices(List<StarrySkyInvoiceVo> invoices) {
        this.invoices = invoices;
    }

    public String getCloseStatus() {
        return closeStatus;
    }

    public void setCloseStatus(String closeStatus) {
        this.closeStatus = closeStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

}
