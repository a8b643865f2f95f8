/*
 * Loads all of one organization's bdm_goods_info rows whose chosen field (name or number) is in a
 * set of values, in a single query, and indexes them by that field's value. The query combines the
 * filter that ImcBaseDataHelper builds for the org id with an "in" filter on the field.
 */
package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 按名称或编码批量取组织的开票项（bdm_goods_info）
 */
public class GoodsInfoCacheHelper {

    /**
     * @param field  匹配字段：name 或 number
     * @param orgId  组织
     * @param values 待匹配的值（忽略 null）
     * @return 值 -> 开票项，同值多条时取第一条
     */
    public static Map<String, DynamicObject> getGoodsInfo(String field, long orgId, Set<String> values) {
        Map<String, DynamicObject> result = new HashMap<>(values == null ? 1 : values.size());
        if (values == null) {
            return result;
        }
        // Null values are dropped before querying. If none remain, no load runs and the result is
        // empty.
        Set<String> keys = values.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        if (keys.isEmpty()) {
            return result;
        }
        // Every property listed by PropertieUtil is loaded, so the returned objects carry all
        // fields of the item.
        DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_goods_info"),
                new QFilter[]{ImcBaseDataHelper.getGoodsInfoFilter(orgId), new QFilter(field, "in", keys)});
        for (DynamicObject good : goods) {
            // putIfAbsent keeps the first loaded row for each value. A value that matched nothing
            // has no key, so lookups return null.
            result.putIfAbsent(good.getString(field), good);
        }
        return result;
    }
}
