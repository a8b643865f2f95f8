/*
 * Reads app parameters stored as strings in bdm_sys_parameter, keyed by app ("bdm" or "sim") and
 * parameter key. An organization's own row is preferred over the shared row with no organization.
 * The string is then converted to a boolean or a BigDecimal.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;

/**
 * 应用参数（bdm 基础资料、sim 销项开票）按组织读取，存于 bdm_sys_parameter
 */
public class SystemParameterHelper {

    private static final String ENTITY = "bdm_sys_parameter";

    public static boolean getBdmParameterBoolean(Long orgId, String key) {
        return toBoolean(getValue("bdm", orgId, key));
    }

    public static boolean getSimParameterBoolean(Long orgId, String key) {
        return toBoolean(getValue("sim", orgId, key));
    }

    public static BigDecimal getSimParameterBigDecimal(Long orgId, String key) {
        // Converting the string, including null when no row exists, is left to
        // BigDecimalUtil.transDecimal.
        return BigDecimalUtil.transDecimal(getValue("sim", orgId, key));
    }

    /**
     * 先取组织自己的参数，没有再取未指定组织的公共参数
     */
    private static String getValue(String app, Long orgId, String key) {
        // A null organization skips the organization query and reads only the shared row.
        if (orgId != null) {
            DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "paramvalue",
                    keyFilter(app, key).and("org", "=", orgId).toArray());
            if (param != null) {
                return param.getString("paramvalue");
            }
        }
        // Returns null when neither row exists.
        DynamicObject common = QueryServiceHelper.queryOne(ENTITY, "paramvalue",
                keyFilter(app, key).and("org", "is null", null).toArray());
        return common == null ? null : common.getString("paramvalue");
    }

    private static QFilter keyFilter(String app, String key) {
        return new QFilter("app", "=", app).and("paramkey", "=", key);
    }

    private static boolean toBoolean(String value) {
        // A trimmed "1", or "true" in any case, is true; null, blank, "0", "yes" and anything else
        // are false. Example: " TRUE " gives true.
        return StringUtils.isNotBlank(value) && ("1".equals(value.trim()) || Boolean.parseBoolean(value.trim()));
    }
}
