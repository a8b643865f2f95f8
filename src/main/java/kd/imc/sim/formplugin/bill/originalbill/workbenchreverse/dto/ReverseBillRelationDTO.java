/*
 * Immutable link between a source bill and a target bill in one organization. All four values are
 * fixed by the constructor and only getters follow, so a changed relation needs a new instance.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto;

/**
 * 冲销单据与原单据的关系（sim_bill_relation）。
 */
public class ReverseBillRelationDTO {

    private Long sourceBillId;
    private Long targetBillId;
    private Long orgId;
    // 关系类型：1 红冲单与重开单，0 原单与冲销单
    private String relationType;

    /**
     * The parameters are boxed types, so any of them may be null and is stored as given.
     */
    public ReverseBillRelationDTO(Long sourceBillId, Long targetBillId, Long orgId, String relationType) {
        this.sourceBillId = sourceBillId;
        this.targetBillId = targetBillId;
        this.orgId = orgId;
        this.relationType = relationType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getRelationType() {
        return relationType;
    }
}
