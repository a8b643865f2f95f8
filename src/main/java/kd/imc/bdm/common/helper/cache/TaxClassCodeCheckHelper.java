/*
 * Fetches an enabled tax classification code row from bdm_taxrate_code by its number and keeps
 * hits in a process-wide map.
 */
package kd.imc.bdm.common.helper.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税收分类编码查询（按编码缓存，只认启用的编码）
 */
public class TaxClassCodeCheckHelper {

    private static final String FIELDS = "id,number,name,simplename,taxrate,zzstsgl,enable";

    /**
     * Entries stay for the life of the class and nothing here removes them, so a cached row is
     * returned even if the code is later disabled.
     */
    private static final Map<String, DynamicObject> CACHE = new ConcurrentHashMap<>();

    /**
     * 取启用的税收分类编码，不存在返回null
     */
    public static DynamicObject geTaxCode(String taxCode) {
        if (StringUtils.isBlank(taxCode)) {
            return null;
        }
        DynamicObject cached = CACHE.get(taxCode);
        if (cached != null) {
            return cached;
        }
        DynamicObject code = QueryServiceHelper.queryOne("bdm_taxrate_code", FIELDS,
                new QFilter("number", "=", taxCode).and("enable", "=", "1").toArray());
        // Misses are not stored, so an unknown or disabled code queries the database on every
        // call.
        if (code != null) {
            CACHE.put(taxCode, code);
        }
        return code;
    }
}
