/*
 * Maps each row's 1-based position in a collection of blue invoice item rows to that row's id. A
 * null collection gives an empty map, never null.
 */
package kd.imc.sim.common.helper.allele;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 红字确认单明细的原蓝票明细序号（从 1 起，按发票明细行顺序）与蓝票明细 id 的对应
 */
public class RedConfirmOriginalSeqHelper {

    public static Map<Integer, Long> getOriginalSeqItemIdMap(DynamicObjectCollection invoiceItems) {
        Map<Integer, Long> map = new HashMap<>(invoiceItems == null ? 1 : invoiceItems.size());
        if (invoiceItems == null) {
            return map;
        }
        for (int i = 0; i < invoiceItems.size(); i++) {
            DynamicObject item = invoiceItems.get(i);
            // The key is the index plus one, so the third row (index 2) is stored under key 3.
            map.put(i + 1, item.getLong("id"));
        }
        return map;
    }
}
