/*
 * Reads and writes rows of the sim_bill_log entity. The two query methods load matching rows with
 * the property list that PropertieUtil gives for the entity, and dealLoadInvoiceLogByCondition
 * keeps only the first row that dealLoadBillCenterLogMethod returns. The save method builds one
 * new row from its arguments, stamps it with the current time and the request's user, and saves it
 * at once. Apart from the shared logger and entity name, no state is kept between calls.
 */
package kd.imc.sim.billcenter;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 账单中心交互日志（sim_bill_log）的读写服务
 */
public class BillCenterInvoiceLogService {

    private static final Log LOG = LogFactory.getLog(BillCenterInvoiceLogService.class);

    private static final String ENTITY = "sim_bill_log";

    /**
     * 按主键加载一条日志
     */
    public static DynamicObject loadSingle(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, ENTITY);
    }

    /**
     * 按条件加载账单中心日志
     */
    public DynamicObject[] dealLoadBillCenterLogMethod(QFilter qFilter) {
        // qFilter must not be null, because toArray is called on it directly; the field list
        // covers the whole entity as PropertieUtil reports it.
        return BusinessDataServiceHelper.load(ENTITY, PropertieUtil.getAllPropertiesSplitByComma(ENTITY), qFilter.toArray());
    }

    /**
     * 按条件加载一条日志，没有时返回null
     */
    public DynamicObject dealLoadInvoiceLogByCondition(QFilter qFilter) {
        DynamicObject[] logs = dealLoadBillCenterLogMethod(qFilter);
        // A null or empty result gives null, so callers must check for it; when several rows
        // match, the first in load order wins, and the filter alone decides that order.
        return logs == null || logs.length == 0 ? null : logs[0];
    }

    /**
     * 按操作类型保存一条交互日志
     *
     * @param systemCode  系统编码
     * @param opType      操作类型
     * @param billNo      账单编号
     * @param innerParam  内部参数
     * @param outterParam 外部参数
     */
    public void dealSaveInterfaceLogDataByType(String systemCode, String opType, String billNo, String innerParam,
            String outterParam) {
        DynamicObject logObject = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        logObject.set("system_code", systemCode);
        logObject.set("operate_type", opType);
        logObject.set("billno", billNo);
        logObject.set("inner_param_tag", innerParam);
        logObject.set("outter_param_tag", outterParam);
        logObject.set("createtime", new Date());
        // The creator comes from the RequestContext of the calling thread, so this needs a request
        // context to be set.
        logObject.set("creator", RequestContext.get().getUserId());
        // The row is saved alone and right away, so each call writes one row even if the caller's
        // later work fails.
        SaveServiceHelper.save(new DynamicObject[] {logObject});
        LOG.info(String.format("dealSaveInterfaceLogDataByType, systemCode:%s, opType:%s, billNo:%s", systemCode, opType, billNo));
    }
}
