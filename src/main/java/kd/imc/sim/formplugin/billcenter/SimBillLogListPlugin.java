/*
 * List plugin for the bill-center invoice log. Before each page is shown, it fills the display
 * fields inner_param and outter_param from the stored tag fields of each row's log record. After
 * operations, it either opens the push-status condition dialog or re-sends the focused log row's
 * callback status to its front system through ExternalSystemDataHandler. The resend path sends
 * only when the record exists, its operate_type is not "1", and its system code, inner parameter
 * tag and bill number are all non-empty.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

import org.apache.commons.lang3.StringUtils;

public class SimBillLogListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(SimBillLogListPlugin.class);

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        for (DynamicObject data : pageData) {
            // Each row on the page triggers its own load of the full log record, so a page of N
            // rows costs N extra loads. The tag values are read from that record, not from the
            // row.
            DynamicObject billLogObject = BillCenterInvoiceLogService.loadSingle(data.getPkValue());
            String innerParamTag = billLogObject.getString("inner_param_tag");
            String outterParamTag = billLogObject.getString("outter_param_tag");
            data.set("inner_param", innerParamTag);
            data.set("outter_param", outterParamTag);
        }
        // The modified collection is set back on the event so the list shows the copied values.
        e.setPageData(pageData);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Other operation keys are ignored here, after the base handling has already run.
        if ("push_callback_status".equals(operateKey)) {
            this.dealPushCallBackStatusToFrontSystem(afterDoOperationEventArgs);
        } else if ("push_bill_status".equals(operateKey)) {
            this.dealOpenPushBillStatusMethod();
        }
    }

    private void dealOpenPushBillStatusMethod() {
        // Opens sim_push_status_condition as a dialog with no extra parameters.
        ViewUtil.openDialog(this, ResManager.loadKDString("获取账单数据", "SimBillLogListPlugin_0", "imc-sim-webapi"), null,
                "sim_push_status_condition", null);
    }

    private void dealPushCallBackStatusToFrontSystem(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The operation source is cast to Donothing to reach the list's focused row. The primary
        // key is then cast to Long, so the list's keys must be Long values.
        final Donothing donothing = (Donothing) afterDoOperationEventArgs.getSource();
        final ListSelectedRow listSelectedRow = donothing.getListFocusRow();
        final Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
        final DynamicObject dynamicObject = BillCenterInvoiceLogService.loadSingle(pkId);
        if (dynamicObject != null) {
            final String systemCode = dynamicObject.getString("system_code");
            final String innerParam = dynamicObject.getString("inner_param_tag");
            final String billNo = dynamicObject.getString("billno");
            final String operateType = dynamicObject.getString("operate_type");
            // Records with operate_type "1" are rejected before the field checks run, even when
            // all their fields are filled.
            if ("1".equals(operateType)) {
                final String errorMsg = ResManager.loadKDString("当前选择的记录不属于结果状态回传处理的数据！", "SimBillLogListPlugin_3",
                        "imc-sim-webapi");
                throw new KDBizException(errorMsg);
            } else if (!StringUtils.isEmpty(systemCode) && !StringUtils.isEmpty(innerParam) && !StringUtils.isEmpty(billNo)) {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("systemCode", systemCode);
                jsonObject.put("innerParam", innerParam);
                jsonObject.put("billNo", billNo);
                // opType carries the record's own operate_type, so the receiver gets the same
                // value that passed the check above.
                jsonObject.put("opType", operateType);
                logger.info("dealPushCallBackStatusToFrontSystem, 手工推送回调通知的请求参数:{}", SerializationUtils.toJsonString(jsonObject));
                ExternalSystemDataHandler.dealPushCallBackStatusToFrontSystem(jsonObject);
            } else {
                throw new KDBizException(ResManager.loadKDString("当前选中的日志数据系统编码、订单号、请求参数为空！", "SimBillLogListPlugin_1",
                        "imc-sim-webapi"));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("当前选中的日志数据记录不存在！", "SimBillLogListPlugin_2", "imc-sim-webapi"));
        }
    }
}
