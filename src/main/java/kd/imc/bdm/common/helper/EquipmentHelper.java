/*
 * Filters and checks tax-control devices by enable flag and authorization. A device is always
 * matched by its equipment number under the enterprise whose number is the tax number.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税控设备启用状态（disen：0 禁用，其余视为启用）
 */
public class EquipmentHelper {

    private static final String ENTITY = "bdm_tax_equipment";

    public static QFilter getEnableFilter() {
        // A null disen counts as enabled; the not-equal condition alone would not match rows with
        // no value.
        return new QFilter("disen", "!=", "0").or(new QFilter("disen", "is null", null));
    }

    /**
     * 税号下的该设备是否已禁用；设备号为空或设备不存在时视为未禁用
     */
    public static boolean isDisableJQBH(String taxNo, String jqbh) {
        // A blank device number is treated as not disabled, without a query.
        if (StringUtils.isBlank(jqbh)) {
            return false;
        }
        DynamicObject equipment = QueryServiceHelper.queryOne(ENTITY, "id,disen", deviceFilter(taxNo, jqbh).toArray());
        // Only an exact "0" means disabled; a missing device or a null flag returns false.
        return equipment != null && "0".equals(equipment.getString("disen"));
    }

    /**
     * 税号下的该设备是否已授权且启用
     */
    public static boolean isEnable(String taxNo, String jqbh) {
        // A blank device number returns false here too, so "not disabled" from isDisableJQBH does
        // not imply enabled.
        if (StringUtils.isBlank(jqbh)) {
            return false;
        }
        // Requires authstatus "1" as well as an enabled flag.
        return QueryServiceHelper.exists(ENTITY,
                deviceFilter(taxNo, jqbh).and("authstatus", "=", "1").and(getEnableFilter()).toArray());
    }

    private static QFilter deviceFilter(String taxNo, String jqbh) {
        return new QFilter("equipmentno", "=", jqbh).and("epinfo.number", "=", taxNo);
    }
}
