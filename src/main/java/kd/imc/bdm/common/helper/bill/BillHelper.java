/*
 * Links a source bill to its invoices. notCancelFilter is a standalone filter that callers combine
 * with their own queries. getInvoiceListByBillNo goes from bill number to bill ids, then to
 * relation rows that point at sim_vatinvoice, then to full invoice objects. At each step that
 * comes up empty it throws MsgException with the ERROR code.
 */
package kd.imc.bdm.common.helper.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 单据关联的发票、回填记录的查询条件
 */
public class BillHelper {

    /**
     * 未取消的回填记录：iscancel 不为1（含未设置）
     */
    public static QFilter notCancelFilter() {
        // The is-null branch is needed because in SQL a != test never matches a NULL column, so
        // rows with iscancel unset would be left out without it.
        return new QFilter("iscancel", "!=", "1").or(new QFilter("iscancel", "is null", null));
    }

    /**
     * 单据编号（及组织编码）对应单据所关联的发票；单据或发票不存在时抛出异常
     */
    public static List<DynamicObject> getInvoiceListByBillNo(String billNo, String orgCode) {
        if (StringUtils.isBlank(billNo)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("单据编号不能为空",
                    "BillHelper_0", "imc-bdm-common", new Object[0]));
        }
        QFilter billFilter = new QFilter("billno", "=", billNo);
        if (StringUtils.isNotBlank(orgCode)) {
            // A blank orgCode matches the bill number across all organisations, so several bills
            // can match and all their ids are collected below.
            billFilter.and("orgid.number", "=", orgCode);
        }
        // Only the id column is fetched because the ids are all that the relation query needs.
        DynamicObjectCollection bills = QueryServiceHelper.query("sim_original_bill", "id", billFilter.toArray());
        if (bills.isEmpty()) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%s不存在", "BillHelper_1", "imc-bdm-common", new Object[0]), billNo));
        }
        List<Object> billIds = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            billIds.add(bill.get("id"));
        }
        // Keeps only relations whose target table is sim_vatinvoice; tbillid holds the invoice id.
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).and("ttable", "=", "sim_vatinvoice").toArray());
        List<Object> invoiceIds = new ArrayList<>(relations.size());
        for (DynamicObject relation : relations) {
            invoiceIds.add(relation.get("tbillid"));
        }
        // Skipping the load on an empty id list avoids an empty in filter; both paths end in the
        // same no-invoice error below.
        DynamicObject[] invoices = invoiceIds.isEmpty() ? new DynamicObject[0] : BusinessDataServiceHelper.load(
                "sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("id", "in", invoiceIds).toArray());
        if (invoices.length == 0) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号%s下没有发票", "BillHelper_2", "imc-bdm-common", new Object[0]), billNo));
        }
        // Wrapped in a new ArrayList so callers get a modifiable list, since Arrays.asList alone
        // is fixed-size.
        return new ArrayList<>(Arrays.asList(invoices));
    }
}
