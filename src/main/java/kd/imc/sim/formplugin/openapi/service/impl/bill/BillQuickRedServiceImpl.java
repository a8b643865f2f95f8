/*
 * Red-flushes, in one request, every invoice under a bill number. processer parses the request
 * into a BillQuickRedVo, loads the bill's invoices through BillHelper and checks each one in turn.
 * The first failing invoice ends the request before anything is saved. putRedInvoiceData turns
 * each eligible blue invoice into a red draft and fills two collections owned by processer: the
 * draft list and a set of organization ids. After the loop that set decides whether orgCode was
 * required. The drafts are saved in a transaction and only then pushed to MQ, so nothing is queued
 * unless the save succeeded.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.vo.BillQuickRedVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.openapi.helper.BillHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据快速红冲
 */
public class BillQuickRedServiceImpl implements OpenApiService {

    private static final Log LOG = LogFactory.getLog(BillQuickRedServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillQuickRedVo billQuickRedVo;
        try {
            // Malformed JSON throws here and is reported as invalid business data; null or empty
            // data parses to null and is caught by the check below.
            billQuickRedVo = JSON.parseObject(requestVo.getData(), BillQuickRedVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("传入业务数据不合法", "BillQuickRedServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // 传入数据为空时解析结果为null
        if (billQuickRedVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("传入业务数据不合法", "BillQuickRedServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // The bill number is the only mandatory field here; orgCode may be blank and is passed on
        // as is.
        if (StringUtils.isEmpty(billQuickRedVo.getBillNo())) {
            return ResponseVo.fail("100301",
                    ResManager.loadKDString("单据编号不能为空", "BillQuickRedServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        List<DynamicObject> invObjList;
        try {
            // Lookup failures from BillHelper arrive as MsgException, and their message is
            // returned with code 100401.
            invObjList = BillHelper.getInvoiceListByBillNo(billQuickRedVo.getBillNo(), billQuickRedVo.getOrgCode());
        } catch (MsgException e) {
            return ResponseVo.fail("100401", e.getErrorMsg());
        }

        // Red drafts built by putRedInvoiceData collect here; hashSet gathers the organization ids
        // of the invoices processed.
        List<DynamicObject> redList = new ArrayList<>();

        HashSet<Long> hashSet = new HashSet<>();
        // The checks run in a fixed order per invoice, so an invoice breaking several rules
        // reports only the first one.
        for (DynamicObject invoiceDynamicObject : invObjList) {
            String invoiceType = invoiceDynamicObject.getString("invoicetype");
            if (InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceUtils.isAllEInvoice(invoiceType)) {
                return ResponseVo.fail("100401",
                        ResManager.loadKDString("单据快速红冲仅支持税控普通发票", "BillQuickRedServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }

            if (AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper"))) {
                return ResponseVo.fail("100406",
                        ResManager.loadKDString("暂不支持快速红冲数电纸票", "BillQuickRedServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }

            if (InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceDynamicObject.getString("invoicetype"))) {
                return ResponseVo.fail("100401", ResManager.loadKDString("快速红冲专用发票，需要指定原蓝票代码号码并填写红字信息表编号，请使用发票快速红冲接口",
                        "BillQuickRedServiceImpl_4", "imc-sim-webapi", new Object[0]));
            }

            // 入参销方税号不为空时，需要校验销方税号和单据下的发票税号是否一致
            if (!StringUtils.isBlank(billQuickRedVo.getSellerTaxpayerId())
                    && !invoiceDynamicObject.getString("salertaxno").equals(billQuickRedVo.getSellerTaxpayerId())) {
                // The seller tax number check runs only when sellerTaxpayerId is supplied.
                return ResponseVo.fail("100402",
                        ResManager.loadKDString("销方税号和单据下的发票税号不一致", "BillQuickRedServiceImpl_5", "imc-sim-webapi", new Object[0]));
            }

            // An invoice that was itself issued as red cannot be reversed again, so its presence
            // fails the whole request with 100404.
            if (IssueType.RED_INVOICE.getTypeCode().equals(invoiceDynamicObject.getString("issuetype"))) {
                return ResponseVo.fail("100404",
                        String.format(ResManager.loadKDString("单据编号%s下的发票是红票，无法进行红冲", "BillQuickRedServiceImpl_6", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
            }

            String jqbh = invoiceDynamicObject.getString("jqbh");
            String sellerTaxNo = invoiceDynamicObject.getString("salertaxno");
            // The seller tax number and device number identify the device; a disabled device fails
            // the request with 100405.
            if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
                return ResponseVo.fail("100405",
                        String.format(ResManager.loadKDString("单据编号%s下的发票所关联的发票的设备已经禁用，无法进行红冲",
                                "BillQuickRedServiceImpl_7", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
            }

            // Invoices that pass every check but do not meet the conversion conditions are skipped
            // silently rather than failing the request.
            putRedInvoiceData(billQuickRedVo, redList, hashSet, invoiceDynamicObject);
        }

        // Example: two invoices in organizations 100 and 200 with a blank orgCode fail with
        // 100402; this runs only after every invoice has passed the per-invoice checks.
        if (hashSet.size() > 1 && StringUtils.isBlank(billQuickRedVo.getOrgCode())) {
            return ResponseVo.fail("100402",
                    String.format(ResManager.loadKDString("单据编号%s存在不同组织，需要传入orgCode",
                            "BillQuickRedServiceImpl_8", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
        }

        // If every invoice was skipped by putRedInvoiceData, the request fails with 100303 and
        // nothing is saved.
        if (redList.isEmpty()) {
            return ResponseVo.fail("100303",
                    String.format(ResManager.loadKDString("单据编号%s无可红冲的发票", "BillQuickRedServiceImpl_9", "imc-sim-webapi", new Object[0]), billQuickRedVo.getBillNo()));
        }


        // A save error marks the transaction for rollback before returning, so no partial draft
        // list is committed.
        try (TXHandle txHandle = TX.required()) {
            try {
                ImcSaveServiceHelper.save(redList);
            } catch (Exception e) {
                txHandle.markRollback();
                LOG.error("单据快速红冲 保存待开异常", e);
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
            }
        }

        try {
            LOG.info("单据快速红冲，waitInvoiceList " + redList.size());
            // This runs after the transaction block has closed, so the drafts are already saved;
            // an MQ failure returns an error, but the saved drafts stay in submit status.
            IssueInvoiceMqHelper.submitInvoice2MQ(redList.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            LOG.error("单据快速红冲，推入mq异常", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        }

        return ResponseVo.success(ResManager.loadKDString("单据批量红冲提交成功",
                "BillQuickRedServiceImpl_10", "imc-sim-webapi", new Object[0]));
    }


    /**
     * Converts one blue invoice into a red draft and appends it to redList when eligible, and
     * records the invoice's organization id in hashSet; it is called only for invoices that passed
     * processer's checks.
     */
    private void putRedInvoiceData(BillQuickRedVo billQuickRedVo, List<DynamicObject> redList, HashSet<Long> hashSet,
                                   DynamicObject invoiceDynamicObject) {
        // Eligible means the status counts as normal, including part-red, no originalinvoicecode
        // is set, and invoicestatus equals the IssueStatusEnum.ok code; otherwise only the
        // organization id is recorded.
        if (InvoiceStatus.isNormalInvIncludePartRed(invoiceDynamicObject.getString("invoicestatus"))
                && StringUtils.isEmpty(invoiceDynamicObject.getString("originalinvoicecode"))
                && IssueStatusEnum.ok.getCode().equals(invoiceDynamicObject.getString("invoicestatus"))) {

            // RedInvoiceUtil builds the red counterpart from the blue invoice's data.
            DynamicObject redDynamicObject = RedInvoiceUtil.blueInvoiceConvertToRed(invoiceDynamicObject);

            // 转换后的红票须为未开具状态
            if (!IssueStatusEnum.none.getCode().equals(redDynamicObject.getString("issuestatus"))) {
                // This early return also skips adding the organization id, so such invoices do not
                // count toward the multi-organization check.
                return;
            }

            // A blank redReason, or one not among RedReasonEnum's codes, falls back to "2"; a
            // valid code is kept as sent.
            if (StringUtils.isEmpty(billQuickRedVo.getRedReason())
                    || !RedReasonEnum.getAllTypeCode().contains(billQuickRedVo.getRedReason())) {
                redDynamicObject.set("redreason", "2");
            } else {
                redDynamicObject.set("redreason", billQuickRedVo.getRedReason());
            }
            // A blank drawer keeps whatever drawer the conversion produced.
            if (!StringUtils.isBlank(billQuickRedVo.getDrawer())) {
                redDynamicObject.set("drawer", billQuickRedVo.getDrawer());
            }

            // The draft is set to submit status before saving, replacing the none status checked
            // above.
            redDynamicObject.set("issuestatus", IssueStatusEnum.submit.getCode());
            redList.add(redDynamicObject);
        }

        // The organization id is recorded whether or not the invoice was converted, as long as the
        // early return was not taken.
        hashSet.add(DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("orgid")));
    }
}
