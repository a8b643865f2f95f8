/*
 * Loads an organization's enabled drawer matching rules with all properties, ordered by priority.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 开票人匹配规则
 */
public class DrawerStrategyHelper {

    private static final String ENTITY = "bdm_drawer_strategy";

    /**
     * 组织启用的开票人匹配规则，按优先级升序
     */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        // Only rules with enable "1" are loaded. Ascending order puts the smallest priority value
        // first in the array.
        return BusinessDataServiceHelper.load(ENTITY, PropertieUtil.getAllPropertiesSplitByComma(ENTITY, true),
                new QFilter("org", "=", orgId).and("enable", "=", "1").toArray(), "priority asc");
    }
}
