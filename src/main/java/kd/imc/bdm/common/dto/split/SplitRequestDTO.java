/*
 * Split request holding the bill to split, the split rule as a second DynamicObject, and a map of
 * the same type as the billNoMap in MergeResponseDTO. Each setter stores the reference as given.
 */
package kd.imc.bdm.common.dto.split;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据拆分请求。
 */
public class SplitRequestDTO {

    private DynamicObject bill;
    // 拆分规则
    private DynamicObject ruleObj;
    // 合并后单据号对应的原单据 id
    private Map<String,List<Long>> billNoMap;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getRuleObj() {
        return ruleObj;
    }

    public void setRuleObj(DynamicObject ruleObj) {
        this.ruleObj = ruleObj;
    }

    public void setBillNoMap(Map<String,List<Long>> billNoMap) {
        this.billNoMap = billNoMap;
    }
}
