/*
 * Looks up tax-control devices in bdm_tax_equipment for an invoicing organisation, loading every
 * field that PropertieUtil lists. Organisation lookups first try the org's defaultdev number, then
 * walk the comma-separated device ids in devlist_tag in order. A device counts only when
 * authstatus is "1" and it passes EquipmentHelper's enable filter. getBindDevList narrows that
 * list by invoice type, and the random pick draws from it with an extra device-type check. All
 * methods are static and keep no state between calls.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;

/**
 * 开票组织绑定的税控设备
 */
public class EquipmentUtil {

    private static final String ENTITY = "bdm_tax_equipment";

    /**
     * PropertieUtil builds this list once per entity and caches it, so repeated calls reuse the
     * same field list, entry fields included.
     */
    private static String fields() {
        return PropertieUtil.getAllPropertiesSplitByComma(ENTITY, true);
    }

    /**
     * Matches on both the device number and the number of the linked epinfo. A blank devNo returns
     * null without touching the database.
     */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        if (StringUtils.isBlank(devNo)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, fields(),
                new QFilter("equipmentno", "=", devNo).and("epinfo.number", "=", taxNo).toArray());
    }

    /**
     * 组织的默认设备（已授权且启用），没有则为null
     */
    public static DynamicObject getDefaultEquipmentByOrgDynamicObject(DynamicObject org) {
        if (org == null || StringUtils.isBlank(org.getString("defaultdev"))) {
            return null;
        }
        // The epinfo reference id ties the search to the org's own taxpayer. When that id resolves
        // to 0, loadEnabled drops the condition and matches the device number alone.
        return loadEnabled(org.getString("defaultdev"), DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")));
    }

    /**
     * 组织的默认设备，未设置或不可用时取设备列表中第一个可用设备
     */
    public static DynamicObject getDefaultDev(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id,epinfo,defaultdev,devlist_tag",
                new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return null;
        }
        DynamicObject equipment = getDefaultEquipmentByOrgDynamicObject(org);
        if (equipment != null) {
            return equipment;
        }
        // In the fallback, the first id in devlist_tag order that is authorised and enabled wins.
        // For example, tag "12,15" with device 12 disabled returns device 15.
        for (Long devId : getDevIdList(org)) {
            equipment = loadEnabledById(devId);
            if (equipment != null) {
                return equipment;
            }
        }
        return null;
    }

    /**
     * 组织设备列表（devlist_tag，逗号分隔的设备主键）
     */
    public static List<Long> getDevIdList(DynamicObject org) {
        List<Long> devIds = new ArrayList<>();
        // defaultString turns a null tag into "", so split yields no elements. Blank pieces, such
        // as the gap in "1,,2", are skipped. A non-numeric piece makes parseLong throw
        // NumberFormatException.
        for (String devId : StringUtils.split(StringUtils.defaultString(org.getString("devlist_tag")), ',')) {
            if (StringUtils.isNotBlank(devId)) {
                devIds.add(Long.parseLong(devId.trim()));
            }
        }
        return devIds;
    }

    /**
     * 组织设备列表中支持该发票类型的可用设备，设备主键到设备编号（保持列表顺序）
     */
    public static Map<String, String> getBindDevList(DynamicObject org, String invoiceType) {
        Map<String, String> devMap = new LinkedHashMap<>();
        if (org == null) {
            return devMap;
        }
        for (Long devId : getDevIdList(org)) {
            DynamicObject equipment = loadEnabledById(devId);
            if (equipment == null) {
                continue;
            }
            String invoiceTypes = equipment.getString("invoicetypes");
            // A blank requested type, or a device with no invoicetypes, accepts anything.
            // Otherwise the comma padding makes the match whole-token: type "02" matches "01,02"
            // but not "102".
            if (StringUtils.isBlank(invoiceType) || StringUtils.isBlank(invoiceTypes)
                    || ("," + invoiceTypes + ",").contains("," + invoiceType + ",")) {
                // Keys are the device id as a string and values are the device number, kept in
                // list order by the LinkedHashMap.
                devMap.put(String.valueOf(devId), equipment.getString("equipmentno"));
            }
        }
        return devMap;
    }

    /**
     * 在组织设备列表中随机取一个可用设备：eqType 为 ALL 时不限设备类型，否则只取该类型；须支持该发票类型。没有返回null
     */
    public static DynamicObject getRandomActiveEquipmentByOrgDynamicObject(DynamicObject org, String eqType,
            String invoiceType) {
        if (org == null) {
            return null;
        }
        List<DynamicObject> candidates = new ArrayList<>();
        // Candidates come from getBindDevList, so they already pass the invoice-type check. Each
        // one is loaded again here so its equipmenttype can be read.
        for (String devId : getBindDevList(org, invoiceType).keySet()) {
            DynamicObject equipment = loadEnabledById(Long.parseLong(devId));
            // "ALL" is compared without regard to case. Any other eqType must equal equipmenttype
            // exactly.
            if (equipment != null && ("ALL".equalsIgnoreCase(eqType) || eqType.equals(equipment.getString("equipmenttype")))) {
                candidates.add(equipment);
            }
        }
        // nextInt(n) returns 0..n-1, so with three candidates the index is 0, 1 or 2, each equally
        // likely.
        return candidates.isEmpty() ? null : candidates.get(RandomSingleton.getInstance().nextInt(candidates.size()));
    }

    /**
     * Used by both walks over the org list. An id yields a record only when the device is
     * authorised and enabled; otherwise the result is null.
     */
    private static DynamicObject loadEnabledById(Long devId) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, fields(), new QFilter("id", "=", devId)
                .and("authstatus", "=", "1").and(EquipmentHelper.getEnableFilter()).toArray());
    }

    private static DynamicObject loadEnabled(String devNo, long epInfoId) {
        if (StringUtils.isBlank(devNo)) {
            return null;
        }
        QFilter filter = new QFilter("equipmentno", "=", devNo).and("authstatus", "=", "1")
                .and(EquipmentHelper.getEnableFilter());
        // When epInfoId is 0, the taxpayer condition is left out instead of matching an id of 0.
        if (epInfoId != 0L) {
            filter.and("epinfo", "=", epInfoId);
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, fields(), filter.toArray());
    }
}
