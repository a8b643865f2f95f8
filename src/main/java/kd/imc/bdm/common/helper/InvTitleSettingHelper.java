/*
 * Loads an organization's invoice title setting with all properties. The enum names its mapping
 * switches, and each code is a field name on that setting.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 发票抬头设置（各业务场景是否启用抬头映射）
 */
public class InvTitleSettingHelper {

    private static final String ENTITY = "bdm_inv_title_setting";

    /**
     * 组织的抬头设置，未设置返回null
     */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        // A null organization returns null without a query, the same result as having no setting.
        if (orgId == null) {
            return null;
        }
        // Every property is loaded, so any switch field named by the enum can be read from the
        // result.
        return BusinessDataServiceHelper.loadSingle(ENTITY, PropertieUtil.getAllPropertiesSplitByComma(ENTITY, false),
                new QFilter("org", "=", orgId).toArray());
    }

    /**
     * 抬头映射开关，code 为设置上的字段名
     */
    public enum InvTitleMappingEnum {
        /** 单据推送时启用抬头映射 */
        TIT_MAPP_BILL_PUSH("titmappbillpush");

        /**
         * Field name of the switch on the setting object.
         */
        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
