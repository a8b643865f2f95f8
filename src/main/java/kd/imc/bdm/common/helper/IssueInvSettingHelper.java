/*
 * Loads an organization's issuing setting with every property of its entity, or returns null when
 * none exists.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 组织的开票设置（超长字段处理方式等）
 */
public class IssueInvSettingHelper {

    private static final String ENTITY = "bdm_issue_inv_setting";

    /**
     * 组织的开票设置，未设置返回null
     */
    public static DynamicObject getIssueInvSetting(Long orgId) {
        // A null organization returns null without a query, so callers get null in both cases.
        if (orgId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, PropertieUtil.getAllPropertiesSplitByComma(ENTITY, false),
                new QFilter("org", "=", orgId).toArray());
    }
}
