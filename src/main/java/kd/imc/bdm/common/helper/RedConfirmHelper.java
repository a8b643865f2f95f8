/*
 * Builds the filter that matches a red confirmation bill by its number within one organization.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * 红字确认单查询条件
 */
public class RedConfirmHelper {

    /**
     * 组织下按红字确认单编号查询
     */
    public static QFilter getFilter(String redConfirmBillNo, Long orgId) {
        return new QFilter("number", "=", redConfirmBillNo).and("org", "=", orgId);
    }
}
