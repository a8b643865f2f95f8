/*
 * Accepts a batch of original blue invoices, identified by code and number, and creates red
 * invoices against them, then queues those red invoices for issuing. processer parses the request
 * data into InvoiceVo entries and checks the batch size against a configured limit. For each entry
 * it loads the blue invoice from sim_vatinvoice, checks its status, type, amount and device, and
 * converts it with RedInvoiceUtil. The whole request is rejected at the first failing entry, so
 * nothing is saved unless every entry passes. The collected red invoices are saved in one
 * transaction and then submitted to the message queue.
 */
package kd.imc.sim.formplugin.openapi.service.impl.invoice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.collections.CollectionUtils;

public class QuickRedInvoiceServiceImpl implements OpenApiService {

    /**
     * The logger is the only state in the class, so one instance can serve concurrent requests.
     */
    private static final Log log = LogFactory.getLog(QuickRedInvoiceServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            // A null request gets the same message as an empty list, so callers see one error for
            // either case.
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        List<InvoiceVo> invoiceVoList = JSON.parseArray(requestVo.getData(), InvoiceVo.class);
        if (log.isInfoEnabled()) {
            log.info(String.format("api接口红冲 requestData：%s", JSON.toJSONString(invoiceVoList)));
        }
        // CollectionUtils.isEmpty treats both a null result and a zero-size list as empty.
        if (CollectionUtils.isEmpty(invoiceVoList)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        // On failure the message reports the configured limit and the actual count, for example a
        // limit of 50 against 60 entries sent.
        if (!ApiConfig.checkDisposeLimit(invoiceVoList.size())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("数据传入超过最大处理数（%1$s），当前传入数：%2$s", "QuickRedInvoiceServiceImpl_1", "imc-sim-webapi", new Object[0]), ApiConfig.getDisposeLimit(), invoiceVoList.size()));
        }

        // 待保存的红票集合
        final List<DynamicObject> redList = new ArrayList<>();
        // 参数判断
        for (InvoiceVo invoiceVo : invoiceVoList) {
            // Code and number are both required because together they form the lookup filter for
            // the blue invoice.
            String invoiceCode = invoiceVo.getInvoiceCode();
            if (StringUtils.isEmpty(invoiceCode)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("原蓝票代码不能为空", "QuickRedInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }

            String invoiceNo = invoiceVo.getInvoiceNum();
            if (StringUtils.isEmpty(invoiceNo)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("原蓝票号码不能为空", "QuickRedInvoiceServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }

            //查询原蓝票
            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode,invoiceNo);

            // Only the fields needed for the checks below are loaded here; the full record is
            // reloaded after they pass, so a rejected entry costs only this light query.
            DynamicObject invoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,invoicestatus,invoicetype,invoiceamount,remainredamount,invoicecode,invoiceno", qFilter.toArray());

            if (invoiceObj == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("原蓝票不存在", "QuickRedInvoiceServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }

            // Status "3" gets its own message ahead of the general status check below.
            if ("3".equals(invoiceObj.get("invoicestatus"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("蓝票已红冲", "QuickRedInvoiceServiceImpl_5", "imc-sim-webapi", new Object[0]));
            }

            if (!InvoiceStatus.isNormalInvIncludePartRed(invoiceObj.getString("invoicestatus"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("只能红冲已开具的发票", "QuickRedInvoiceServiceImpl_6", "imc-sim-webapi", new Object[0]));
            }

            // 专用发票必须指定红字信息表编号
            if ((InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode().equals(invoiceObj.get("invoicetype"))
                    || InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceObj.get("invoicetype")))
                    && StringUtils.isBlank(invoiceVo.getRedInfoBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("快速红冲专用发票，需要指定被红冲蓝票的红字信息表编号", "QuickRedInvoiceServiceImpl_7", "imc-sim-webapi", new Object[0]));
            }

            // A negative amount marks an invoice that is not an ordinary blue one, and it cannot
            // be reversed again.
            if (invoiceObj.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s不是普通蓝票，不能红冲", "QuickRedInvoiceServiceImpl_8", "imc-sim-webapi", new Object[0]), invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
            }

            // Only whole-invoice reversal is allowed: with an amount of 1000, a remaining red
            // amount of 1000 passes, but 400 means 600 was already reversed, so the entry is
            // rejected.
            if (invoiceObj.getBigDecimal("invoiceamount").compareTo(invoiceObj.getBigDecimal("remainredamount")) != 0) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s已经部分红冲过，接口开具不能进行红冲", "QuickRedInvoiceServiceImpl_9", "imc-sim-webapi", new Object[0]), invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
            }

            // 重新加载完整的发票数据
            invoiceObj = BusinessDataServiceHelper.loadSingle(invoiceObj.getPkValue(), "sim_vatinvoice");

            // salertaxno and jqbh are not in the first field list, so this check must come after
            // the full reload.
            if (EquipmentHelper.isDisableJQBH(invoiceObj.getString("salertaxno"), invoiceObj.getString("jqbh"))) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s的设备已经被禁用，接口开具不能进行红冲", "QuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]), invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
            }

            DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(invoiceObj);
            // Entries whose converted red invoice already has an issue status other than none are
            // skipped silently: they are neither saved nor queued, and the request can still
            // succeed.
            if (!IssueStatusEnum.none.getCode().equals(redDynamicObject.getString("issuestatus"))) {
                // 开具状态不是未开具时跳过
                continue;
            }

            // A reason is kept only if it is one of the RedReasonEnum codes; a missing or unknown
            // value falls back to "2".
            if (!StringUtils.isEmpty(invoiceVo.getRedReason())
                    && RedReasonEnum.getAllTypeCode().contains(invoiceVo.getRedReason())) {
                redDynamicObject.set("redreason", invoiceVo.getRedReason());
            } else {
                // 默认设置为2
                redDynamicObject.set("redreason", "2");
            }

            if (!StringUtils.isBlank(invoiceVo.getRedInfoBillNo())) {
                redDynamicObject.set("infocode", invoiceVo.getRedInfoBillNo());
                // The remark is generated from the red object, so infocode must be set first for
                // it to appear in the remark.
                redDynamicObject.set("remark", RemarkTemplateHelper.generateRedInfoRemark(redDynamicObject));
            }

            // 无订单编号时生成单据编号
            if (StringUtils.isEmpty(redDynamicObject.getString("orderno"))) {
                // Without an order number, the red invoice gets a fresh bill number built from a
                // batch number with a fixed suffix, and its source system is taken from the
                // request.
                redDynamicObject.set("systemsource", requestVo.getBusinessSystemCode());
                redDynamicObject.set("billno", "API_RED_" + UUID.getBatchNumber() + "_0001");
                redList.add(redDynamicObject);
            } else {
            	// With an order number, an existing red invoice number means one was already
            	// issued, so the whole request is rejected.
            	if(!StringUtils.isEmpty(redDynamicObject.getString("invoiceno"))) {
            		return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("发票代码%1$s，号码%2$s已红冲", "QuickRedInvoiceServiceImpl_11", "imc-sim-webapi", new Object[0]), invoiceObj.get("invoicecode"), invoiceObj.get("invoiceno")));
            	}
                redList.add(redDynamicObject);
            }
        }

        // All saves share one transaction, so an exception rolls back every red invoice in the
        // batch; the handle is closed in finally on both paths.
        TXHandle txHandle = TX.required();
        try {
            ImcSaveServiceHelper.save(redList);
        } catch (Exception e) {
            // 异常时回滚事务
            txHandle.markRollback();
            log.error("api接口红冲 保存待开异常", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }finally {
            txHandle.close();
        }

        try {
            log.info("api接口红冲，waitInvoiceList " + redList.size());
            // The queue push runs after the transaction has closed, so a failure here returns an
            // error even though the red invoices are already saved.
            IssueInvoiceMqHelper.submitInvoice2MQ(redList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            log.error("api接口红冲推入mq异常", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }

        // Success is also returned when every entry was skipped and the list was empty.
        return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "QuickRedInvoiceServiceImpl_12", "imc-sim-webapi", new Object[0]));
    }
}
