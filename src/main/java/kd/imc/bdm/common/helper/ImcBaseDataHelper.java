/*
 * Builds organization-scoped QFilters for base data queries.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 基础资料按组织的可用范围
 */
public class ImcBaseDataHelper {

    /**
     * 组织可用的开票项（商品）
     */
    public static QFilter getGoodsInfoFilter(Object orgId) {
        // The organization argument is turned into a Long by DynamicObjectUtil before filtering.
        return new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
    }

    /**
     * 组织启用的发票类型匹配规则
     */
    public static QFilter getInvoiceTypeManage(Long orgId) {
        // Only rules with enable "1" are matched.
        return new QFilter("org", "=", orgId).and("enable", "=", "1");
    }

    /**
     * 组织可用的经办人：本组织的和未指定组织的（共享）
     */
    public static QFilter getOperatorFilter(Long orgId) {
        // Rows with no organization are shared, so they match every organization's filter.
        return new QFilter("org", "=", orgId).or(new QFilter("org", "is null", null));
    }
}
