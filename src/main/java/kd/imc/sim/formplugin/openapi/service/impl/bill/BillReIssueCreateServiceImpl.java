/*
 * Turns an open-API request into a reissue bill built from an earlier reverse bill. The request's
 * invoice code and number go through the inherited checkInvoiceNoExsit, and the ids it returns are
 * the source bills. checkCreateReIssueBill follows their relation rows of type "0" to candidate
 * reverse bills and picks the one that matches the invoice. That reverse bill is serialized to
 * JSON, handed to WorkbenchReverseHelper to build the new bill, and overlaid with any fields the
 * caller sent. One transaction saves the bill and its relations, including a type "1" row from the
 * reverse bill, which is what blocks a second reissue.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.BillReIssueCreateRequestItemVo;
import kd.imc.sim.common.vo.BillReverseCreateRequestVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.dto.ReverseBillRelationDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.helper.WorkbenchReverseHelper;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractBillReverseServiceImpl;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 创建重开业务单据的请求信息
 *
 */
public class BillReIssueCreateServiceImpl extends AbstractBillReverseServiceImpl {
    private static final Log log = LogFactory.getLog(BillReIssueCreateServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // Reverse and reissue requests share BillReverseCreateRequestVo; the reissue-specific
        // fields sit in its getReIssueBill item.
        BillReverseCreateRequestVo reIssueBillRequest = JSONObject.parseObject(requestVo.getData(), BillReverseCreateRequestVo.class);
        if (log.isInfoEnabled()) {
            log.info(String.format("业务系统[%s]创建重开单据传入参数[%s]", requestVo.getBusinessSystemCode(), requestVo.getData()));
        }
        //1. 校验数据存在
        Pair<DynamicObject, Object[]> invoiceRelationPair = checkInvoiceNoExsit(reIssueBillRequest, false);
        Object[] billIds = invoiceRelationPair.getValue();

        //2. 校验是否存在对应逆向单
        DynamicObject reverseBill = checkCreateReIssueBill(reIssueBillRequest, billIds);
        // checkCreateReIssueBill returns null when relations exist but no loaded bill matches the
        // invoice code and number, so this is the not-found case for that path.
        if (null == reverseBill) {
            throw new MsgException(ResManager.loadKDString("未找到对应逆向单", "BillReIssueCreateServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }

        //3. 创建重开单据
        JSONObject reverseBillJson = JSONObject.parseObject(SerializationUtils.toJsonString(reverseBill));
        // A reverse bill whose billsourcetype is "B" is treated as red-flush; the same value
        // selects the blue-invoice fields during matching below.
        boolean isRedFlush = "B".equals(reverseBillJson.getString("billsourcetype"));
        DynamicObject reIssueBill = WorkbenchReverseHelper.createReIssueBill(reverseBillJson, isRedFlush);

        //4. 重开单据的自定义信息
        BillReIssueCreateRequestItemVo reIssueBillRequestItem = reIssueBillRequest.getReIssueBill();
        // Without a request item the reissue bill keeps exactly what createReIssueBill produced.
        if (null != reIssueBillRequestItem) {
            JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(reIssueBillRequestItem));
            WorkbenchReverseHelper.overrideJson2Dynamic(json, reIssueBill, false);

            //5. 设置单据编号
            if (StringUtils.isNotBlank(reIssueBillRequestItem.getReIssueBillNo())) {
                reIssueBill.set("billno", reIssueBillRequestItem.getReIssueBillNo());
            }
        }
        // Set after the overlay so the request cannot change the bill source.
        reIssueBill.set("billsource", "2");

        //6. 保存
        try (TXHandle tx = TX.required()) {
            try {
                OperationResult operationResult = ImcSaveServiceHelper.saveOperate("sim_original_bill", new DynamicObject[]{reIssueBill}, null);
                // A failed save result returns the operation's messages and skips writing relation
                // rows.
                if (!operationResult.isSuccess()) {
                    return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), OperationConstant.getErrorMsg(operationResult));
                }
                //7. 保存关联关系
                saveBillRelation(reverseBill, reIssueBill);
                JSONObject json = new JSONObject();
                json.put("billNo", reIssueBill.getString("billno"));
                return ResponseVo.success(json.toJSONString());
            } catch (Exception e) {
                // Any exception marks the transaction for rollback and is answered as a failure
                // carrying the exception message instead of propagating.
                tx.markRollback();
                return ResponseVo.fail(ApiErrCodeEnum.VEHICLE_INVOICE_OPEN_ERROR.getCode(), e.getMessage());
            }
        }
    }

    /**
     * Relation rows of type "0" whose source is one of the bill ids give target ids, and those
     * bills are loaded with only the fields needed for matching. A bill with billsourcetype "B"
     * matches on blueinvoicecode and blueinvoiceno, any other on invoicecode and invoiceno, and
     * the first match wins. Throws when no relation exists or the match already has a type "1"
     * relation; returns null when nothing matches.
     */
    private DynamicObject checkCreateReIssueBill(BillReverseCreateRequestVo reIssueBillRequest, Object[] billIds) {
        QFilter qFilter = new QFilter("relationtype", "=", "0").and("sbillid", "in", billIds);
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_relation",
                "tbillid",
                qFilter.toArray());
        // An empty relation set means none of the source bills has a type "0" link to any bill.
        if (billRelations.length == 0) {
            throw new MsgException(ResManager.loadKDString("未找到对应逆向单", "BillReIssueCreateServiceImpl_0", "imc-sim-webapi", new Object[]{}));
        }
        qFilter = new QFilter("id", "in", Arrays.stream(billRelations).map(billRelation -> billRelation.getLong("tbillid")).toArray());
        DynamicObject[] reverseBills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "invoicecode", "invoiceno", "blueinvoicecode", "blueinvoiceno", "validstate", "billsourcetype"),
                qFilter.toArray());
        DynamicObject reverseBill = null;
        for (DynamicObject bill : reverseBills) {
            // Example: for request code 1100 and number 0001, a "B" bill with blueinvoicecode 1100
            // and blueinvoiceno 0001 matches even when its own invoicecode differs.
            if ("B".equals(bill.getString("billsourcetype"))){
                if (bill.getString("blueinvoicecode").equals(reIssueBillRequest.getInvoiceCode())
                        && bill.getString("blueinvoiceno").equals(reIssueBillRequest.getInvoiceNo())) {
                    reverseBill = bill;
                    break;
                }
            } else {
                if (bill.getString("invoicecode").equals(reIssueBillRequest.getInvoiceCode())
                        && bill.getString("invoiceno").equals(reIssueBillRequest.getInvoiceNo())) {
                    reverseBill = bill;
                    break;
                }
            }
        }
        if (null != reverseBill) {
            //检验发票是否存在重开单
            qFilter = new QFilter("relationtype", "=", "1").and("sbillid", "=", reverseBill.getPkValue());
            if (QueryServiceHelper.exists("sim_bill_relation", qFilter.toArray())) {
                throw new MsgException(ResManager.loadKDString("该发票存在对应重开单","BillReIssueCreateServiceImpl_1", "imc-sim-webapi", new Object[]{}));
            }
            // Reloaded in full because the partial load above lacks fields needed later, such as
            // orgid for the relation rows.
            reverseBill = BusinessDataServiceHelper.loadSingle(reverseBill.getPkValue(), "sim_original_bill");
        }

        return reverseBill;
    }

    /**
     * 保存关系。
     *
     * @param reverseBill 逆向新单据
     * @param reIssueBill 重开单据
     */
    private void saveBillRelation(DynamicObject reverseBill, DynamicObject reIssueBill) {
        // All rows take the reverse bill's org and are saved together in one call at the end.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(reverseBill.get("orgid"));
        List<DynamicObject> relationList = new ArrayList<DynamicObject>(4);
        //逆向单->重开单

        ReverseBillRelationDTO reverseBillRelationDTO = new ReverseBillRelationDTO(reverseBill.getLong("id"),
                reIssueBill.getLong("id"),
                orgId,
                "1");
        relationList.add(createBillRelation(reverseBillRelationDTO));

        //原业务单->重开单
        QFilter qFilter = new QFilter("tbillid", "=", reverseBill.getPkValue());
        DynamicObject[] reverseBillRelations = BusinessDataServiceHelper.load("sim_bill_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_relation"), qFilter.toArray());
        for (DynamicObject reverseBillRelation : reverseBillRelations) {
            ReverseBillRelationDTO reIssueBillRelationDTO = new ReverseBillRelationDTO(reverseBillRelation.getLong("sbillid"),
                    reIssueBill.getLong("id"),
                    orgId,
                    "0");
            relationList.add(createBillRelation(reIssueBillRelationDTO));
        }
        ImcSaveServiceHelper.save(relationList);
    }
}
