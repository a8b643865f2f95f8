/*
 * Reads an organization's invoice item setting into a map from business type to its auto-add flag.
 */
package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票项（商品）设置：各业务类型是否自动新增开票项
 */
public class InvItemConfigHelper {

    private static final String ENTITY = "bdm_invitem_setting";

    /**
     * 业务类型 -> 是否自动新增开票项（Boolean）；组织未设置时为空
     */
    public static Map<String, Object> getInvItemConfig(long orgId) {
        // Always returns a mutable map; it is empty when the organization has no setting.
        Map<String, Object> config = new HashMap<>(4);
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(ENTITY,
                "id,org,entryentity.bustype,entryentity.autoadd", new QFilter("org", "=", orgId).toArray());
        if (setting == null) {
            return config;
        }
        for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
            // Values are Boolean. When two rows share a business type, the later row's flag wins.
            config.put(row.getString("bustype"), row.getBoolean("autoadd"));
        }
        return config;
    }
}
