/*
 * Looks up front-end systems (sim_billcenter_system) and their org mappings
 * (sim_billcenter_org_mapping) through the platform's load service, returning the first match or
 * null. It also tells whether a system code belongs to the Opera group listed in
 * BillCenterSystemEnum. loadSingleBySystemCode narrows loadSingle to one number.
 * ExternalSystemDataHandler.saveBillCenterData calls loadSingleTargetOrgMapping to pick the target
 * org for pulled bills.
 */
package kd.imc.sim.billcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.BillCenterSystemEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心前置系统（sim_billcenter_system）及其组织映射（sim_billcenter_org_mapping）的读取服务
 */
public class BillCenterOrgMappingService {

    private static final String SYSTEM_ENTITY = "sim_billcenter_system";

    private static final String ORG_MAPPING_ENTITY = "sim_billcenter_org_mapping";

    /**
     * 按条件加载一个前置系统
     */
    public DynamicObject loadSingle(QFilter qFilter) {
        // Unlike the mapping load below, this passes true as the second argument to PropertieUtil,
        // so the property list it asks for is chosen by that flag.
        DynamicObject[] systems = BusinessDataServiceHelper.load(SYSTEM_ENTITY,
                PropertieUtil.getAllPropertiesSplitByComma(SYSTEM_ENTITY, true), qFilter.toArray());
        return systems == null || systems.length == 0 ? null : systems[0];
    }

    /**
     * 按系统编码加载前置系统（含来源组织分录）
     */
    public DynamicObject loadSingleBySystemCode(String systemCode) {
        // A null or empty code returns null before any query, so no lookup on an empty number is
        // run.
        if (StringUtils.isEmpty(systemCode)) {
            return null;
        }
        return loadSingle(new QFilter("number", "=", systemCode));
    }

    /**
     * 按条件加载一条来源组织与目标组织的映射
     */
    public DynamicObject loadSingleTargetOrgMapping(QFilter qFilter) {
        DynamicObject[] mappings = BusinessDataServiceHelper.load(ORG_MAPPING_ENTITY,
                PropertieUtil.getAllPropertiesSplitByComma(ORG_MAPPING_ENTITY), qFilter.toArray());
        // If several mappings match, only the first is used; the caller's filter decides how
        // narrow the match is.
        return mappings == null || mappings.length == 0 ? null : mappings[0];
    }

    /**
     * 系统编码是否属于Opera系统
     */
    public boolean dealCheckSystemCodeIsOpera(String systemCode) {
        // The code is compared, ignoring case, against the nine Opera codes; anything else,
        // including a null systemCode as long as no enum code is null, gives false.
        return StringUtils.equalsAnyIgnoreCase(systemCode, BillCenterSystemEnum.SYSTEM_OPERA_GZCLXJH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_CHIMEL.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_PANDAH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_HQBH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_PH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_CH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_YH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_MSH.getCode(),
                BillCenterSystemEnum.SYSTEM_OPERA_QYH.getCode());
    }
}
