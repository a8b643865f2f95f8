/*
 * Merge result: the merged bills plus billNoMap, which maps String keys to lists of Long ids and
 * has the same type that SplitRequestDTO accepts in setBillNoMap.
 */
package kd.imc.bdm.common.dto.merge;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class MergeResponseDTO {

    private Map<String,List<Long>> billNoMap;
    private List<DynamicObject> bills;

    public Map<String,List<Long>> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String,List<Long>> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public void setBills(List<DynamicObject> bills) {
        this.bills = bills;
    }
}
