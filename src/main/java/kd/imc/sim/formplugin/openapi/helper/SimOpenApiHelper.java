/*
 * Keeps special-element entry rows consistent with a document's special type. A static table maps
 * each entry name to the special types allowed to carry it, and one method walks that table over a
 * document: entries of a matching type are renumbered, the others are emptied, and entries the
 * document does not have are skipped.
 */
package kd.imc.sim.formplugin.openapi.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开放接口的单据/发票处理
 */
public class SimOpenApiHelper {

    /** 特殊要素分录及其所属的特殊票种 */
    private static final Map<String, Set<String>> SPECIAL_ENTRY_TYPES = new LinkedHashMap<>(8);

    static {
        // An entry may serve several types; LinkedHashMap keeps insertion order, so entries are
        // processed in the order listed here.
        SPECIAL_ENTRY_TYPES.put("estatesales", new HashSet<>(Arrays.asList("E05", "E06")));
        SPECIAL_ENTRY_TYPES.put("cobuyers", new HashSet<>(Arrays.asList("E05")));
        SPECIAL_ENTRY_TYPES.put("travelers", new HashSet<>(Arrays.asList("E09")));
        SPECIAL_ENTRY_TYPES.put("vehichevesselships", new HashSet<>(Arrays.asList("E07")));
    }

    /**
     * 当前特殊票种的特殊要素分录按1起编号，不属于当前特殊票种的特殊要素分录清空
     */
    public void setSpecialItemsSeqAndClearSpecialItems(DynamicObject dynamicObject) {
        String specialType = dynamicObject.getString("specialtype");
        for (Map.Entry<String, Set<String>> entry : SPECIAL_ENTRY_TYPES.entrySet()) {
            // Skipping absent fields lets the same method run on entity types that lack some of
            // these entries.
            if (!DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, entry.getKey())) {
                continue;
            }
            DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(entry.getKey());
            // Example: with specialtype E05, estatesales and cobuyers rows are renumbered 1..n,
            // while travelers and vehichevesselships rows are cleared; a specialtype found in no
            // set clears every present entry.
            if (entry.getValue().contains(specialType)) {
                for (int i = 0; i < rows.size(); i++) {
                    rows.get(i).set("seq", i + 1);
                }
            } else if (!rows.isEmpty()) {
                rows.clear();
            }
        }
    }
}
