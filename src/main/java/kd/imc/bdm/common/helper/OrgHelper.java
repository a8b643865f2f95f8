/*
 * Builds "in" filters that split long value lists, and resolves organization keys from a tax
 * number or an organization code by querying the enterprise and organization entities.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织与按值列表过滤
 */
public class OrgHelper {

    /** 单个 in 条件的最大值个数 */
    private static final int MAX_IN_SIZE = 1000;

    /**
     * 字段值在列表中；超过1000个时按1000个一组用 or 连接
     */
    public static QFilter getIdFilter(List<?> values, String field) {
        // A null list, or one with up to 1000 values, goes into a single filter unchanged.
        if (values == null || values.size() <= MAX_IN_SIZE) {
            return new QFilter(field, "in", values);
        }
        QFilter filter = null;
        for (int i = 0; i < values.size(); i += MAX_IN_SIZE) {
            // Example: 2500 values give the chunks 0-999, 1000-1999 and 2000-2499, joined with or
            // into one filter.
            QFilter part = new QFilter(field, "in", values.subList(i, Math.min(i + MAX_IN_SIZE, values.size())));
            filter = filter == null ? part : filter.or(part);
        }
        return filter;
    }

    /**
     * 税号（纳税主体）下的全部开票组织主键
     */
    public Object[] getOrgIdsByTaxNo(String taxNo) {
        // Unlike the others, this is an instance method. It first finds every enterprise with this
        // tax number, then every organization pointing at one of them.
        DynamicObjectCollection enterprises = QueryServiceHelper.query("bdm_enterprise_baseinfo", "id",
                new QFilter("number", "=", taxNo).toArray());
        // With no enterprise, the organization query is skipped and an empty array is returned.
        if (enterprises.isEmpty()) {
            return new Object[0];
        }
        List<Object> epInfoIds = new ArrayList<>(enterprises.size());
        for (DynamicObject enterprise : enterprises) {
            epInfoIds.add(enterprise.get("id"));
        }
        DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org", "id",
                new QFilter("epinfo", "in", epInfoIds).toArray());
        // Keys are copied in query order; the array is empty when no organization references the
        // enterprises.
        Object[] orgIds = new Object[orgs.size()];
        for (int i = 0; i < orgs.size(); i++) {
            orgIds[i] = orgs.get(i).get("id");
        }
        return orgIds;
    }

    /**
     * 按组织编码取组织主键，不存在返回null
     */
    public static Long getOrgIdByOrgCode(String orgCode) {
        // A blank code returns null without a query, and a missing organization also gives null.
        if (StringUtils.isBlank(orgCode)) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("number", "=", orgCode).toArray());
        return org == null ? null : org.getLong("id");
    }
}
