/*
 * Extends InvoiceVo with a relation type and an issue status for the invoices listed in
 * StarrySkyBillInvoiceQueryResponseVo; only issueStatus carries a BeanFieldAnnotation key.
 */
package kd.imc.sim.common.vo.starrysky;

import kd.imc.bdm.common.annotation.BeanFieldAnnotation;
import kd.imc.bdm.common.openapi.InvoiceVo;

public class StarrySkyInvoiceVo extends InvoiceVo {

    private String relationType;

    @BeanFieldAnnotation(dynamicFiled = "issuestatus")
    private String issueStatus;

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public String getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

}
