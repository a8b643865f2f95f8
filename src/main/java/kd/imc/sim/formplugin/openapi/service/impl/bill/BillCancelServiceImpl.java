/*
 * Handles an open-API request to cancel the issued paper invoices tied to one bill number. The
 * JSON payload is parsed into a BillCancelVo and its fields are checked. The bill's invoices are
 * then loaded through BillHelper and each one is screened for seller tax number, paper type,
 * device state and cancel reason, while the issued ones and the set of their orgs are collected. A
 * red list is built from those candidates. Either the red list or, when it is empty, the candidate
 * list goes to executeBatchCancelInvoice, which saves the rows and runs the cancellations on a
 * pool thread. A success result therefore means the batch was submitted, not that the invoices
 * were cancelled.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.vo.BillCancelVo;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.helper.BillHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

public class BillCancelServiceImpl implements OpenApiService {
    private static final Log LOG = LogFactory.getLog(BillCancelServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillCancelVo cancelVo;
        // A parse failure and a null result both return the same generic error before any field is
        // read.
        try {
            cancelVo = JSON.parseObject(requestVo.getData(), BillCancelVo.class);
        } catch (Exception e) {
            LOG.error("传入参数不合法", e);
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "BillCancelServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        if (null == cancelVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("传入作废业务数据不合法", "BillCancelServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(cancelVo.getBillNo())) {
            return ResponseVo.fail("100301", ResManager.loadKDString("单据编号不能为空", "BillCancelServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        if (StringUtils.isEmpty(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(), ResManager.loadKDString("发票作废人未传入值", "BillCancelServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // Canceler limits are counted by GBKUtils in GBK terms, not Java chars: the name must
        // encode in GBK and stay within 10, so with two-byte Chinese characters five fit and six
        // are rejected.
        if (!GBKUtils.checkValidGbk(cancelVo.getCanceler())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票作废人[%s]包含非GBK编码字符", "BillCancelServiceImpl_3", "imc-sim-webapi", new Object[0]), cancelVo.getCanceler()));
        }
        if (GBKUtils.getGBKLength(cancelVo.getCanceler()) > 10) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票作废人[%s]超过最大字符长度10字节", "BillCancelServiceImpl_4", "imc-sim-webapi", new Object[0]), cancelVo.getCanceler()));
        }
        // The abolish reason gets the same GBK check with a limit of 40. All these checks run
        // before any data is loaded, so bad text is rejected without touching invoices.
        if (!GBKUtils.checkValidGbk(cancelVo.getAbolishReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票作废原因[%s]包含非GBK编码字符", "BillCancelServiceImpl_5", "imc-sim-webapi", new Object[0]), cancelVo.getAbolishReason()));
        }
        if (GBKUtils.getGBKLength(cancelVo.getAbolishReason()) > 40) {
            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_CANCELER.getCode(),
                    String.format(ResManager.loadKDString("发票作废原因[%s]超过最大字符长度20字符", "BillCancelServiceImpl_6", "imc-sim-webapi", new Object[0]), cancelVo.getAbolishReason()));
        }
        List<DynamicObject> invObjList;
        try {
            // orgCode may be blank here; a MsgException from the lookup is returned as code 100401
            // with its own message.
            invObjList = BillHelper.getInvoiceListByBillNo(cancelVo.getBillNo(), cancelVo.getOrgCode());
        } catch (MsgException msgException) {
            return ResponseVo.fail("100401", msgException.getErrorMsg());
        }
        List<DynamicObject> invoiceList = new ArrayList<>();
        HashSet<Long> hashSet = new HashSet<>();

        // Codes accepted as the cancel reason for invoices flagged as ele-paper; for other
        // invoices the reason is not checked against this set.
        ImmutableSet<String> elePaperCancelReason = ImmutableSet.of("01", "03", "04", "05");

        // Every check in this loop returns at the first failing invoice, so one bad invoice blocks
        // the whole bill and nothing is cancelled.
        for (DynamicObject invoiceDynamicObject : invObjList) {
            // The seller tax number is compared only when supplied; a blank value skips the check.
            if (!StringUtils.isBlank(cancelVo.getSellerTaxpayerId()) && !invoiceDynamicObject.getString("salertaxno").equals(cancelVo.getSellerTaxpayerId())) {
                return ResponseVo.fail("100402", ResManager.loadKDString("销方税号和单据下的发票税号不一致", "BillCancelServiceImpl_7", "imc-sim-webapi", new Object[0]));
            }
            if (!InvoiceUtils.isPaperInvoice(invoiceDynamicObject.getString("invoicetype"))) {
                return ResponseVo.fail("100404", String.format(ResManager.loadKDString("单据编号%s下的发票是电子发票，无法进行作废", "BillCancelServiceImpl_8", "imc-sim-webapi", new Object[0]), cancelVo.getBillNo()));
            }
            // Only invoices whose invoicestatus is not "6" and whose issuestatus is the ok code
            // become candidates; the others still pass through the remaining checks and still
            // count toward the org set.
            if (!"6".equals(invoiceDynamicObject.getString("invoicestatus"))) {
                if (IssueStatusEnum.ok.getCode().equals(invoiceDynamicObject.getString("issuestatus"))) {
                    invoiceList.add(invoiceDynamicObject);
                }
            }

            if (EquipmentHelper.isDisableJQBH(invoiceDynamicObject.getString("salertaxno"), invoiceDynamicObject.getString("jqbh"))) {
                return ResponseVo.fail("100405", String.format(ResManager.loadKDString("单据编号%s下的发票所关联的发票的设备已经禁用，无法进行作废", "BillCancelServiceImpl_9", "imc-sim-webapi", new Object[0]), cancelVo.getBillNo()));
            }

            if (AllEleAuthHelper.isElePaper(invoiceDynamicObject.getString("iselepaper")) &&
                    !elePaperCancelReason.contains(cancelVo.getAbolishReason())) {
                return ResponseVo.fail("100407", ResManager.loadKDString("单据所开发票为数电纸票，数电纸票作废时，作废原因必填，开票有误、服务终止、销货退回、其他。", "BillCancelServiceImpl_10", "imc-sim-webapi", new Object[0]));
            }
            hashSet.add(invoiceDynamicObject.getDynamicObject("orgid").getLong("id"));
        }
        // Fails when the invoices span more than one org, or when none were loaded, unless orgCode
        // is given; a non-blank orgCode lets even mixed orgs pass.
        if (hashSet.size() != 1 && StringUtils.isBlank(cancelVo.getOrgCode())) {
            return ResponseVo.fail("100402", String.format(ResManager.loadKDString("单据编号%s存在不同组织，需要传入orgCode", "BillCancelServiceImpl_11", "imc-sim-webapi", new Object[0]), cancelVo.getBillNo()));
        }
        // Reached when invoices exist but none is an issued candidate, for example when every
        // invoice has invoicestatus "6".
        if (invoiceList.isEmpty()) {
            return ResponseVo.fail("100303", String.format(ResManager.loadKDString("单据编号%s无可作废的发票", "BillCancelServiceImpl_12", "imc-sim-webapi", new Object[0]), cancelVo.getBillNo()));
        }
        // A red invoice is one with originalinvoicecode set. For a candidate with no
        // originalinvoicecode and invoicestatus "3", the invoice in sim_vatinvoice that points
        // back at its code and number is loaded with all properties, and a missing one is ignored.
        List<DynamicObject> redInvoiceList = new ArrayList<>();
        for (DynamicObject invoiceDynamicObject : invoiceList) {
            if (!StringUtils.isEmpty(invoiceDynamicObject.getString("originalinvoicecode"))) {
                redInvoiceList.add(invoiceDynamicObject);
            } else {
                if ("3".equals(invoiceDynamicObject.getString("invoicestatus"))) {
                    QFilter qFilter = new QFilter("originalinvoicecode", "=", invoiceDynamicObject.getString("invoicecode"));
                    qFilter.and("originalinvoiceno", "=", invoiceDynamicObject.getString("invoiceno"));
                    DynamicObject redObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), qFilter.toArray());
                    if (redObj != null) {
                        redInvoiceList.add(redObj);
                    }
                }
            }
        }
        // If any red invoice was found, only the red list is cancelled and the other candidates
        // are left alone. For example, candidates A (status "3", red R found) and B (status "1")
        // lead to a cancel of R alone.
        if (redInvoiceList.isEmpty()) {
            executeBatchCancelInvoice(invoiceList, cancelVo);
        } else {
            executeBatchCancelInvoice(redInvoiceList, cancelVo);
        }

        // Returned as soon as the async task is scheduled; errors raised while cancelling do not
        // reach this result.
        return ResponseVo.success(ResManager.loadKDString("批量作废提交成功", "BillCancelServiceImpl_13", "imc-sim-webapi", new Object[0]));
    }

    /**
     * 未开启生成pdf时先将发票置为提交状态，保存后在异步线程中逐张作废。
     */
    private void executeBatchCancelInvoice(List<DynamicObject> invoiceList, BillCancelVo cancelVo) {
        // Captured on the calling thread so the lambda can install a copy on the pool thread
        // before calling InvoiceCancelHelper.
        RequestContext context = RequestContext.get();
        // When the config value is "1", issuestatus is left as loaded: the ok code for candidates,
        // or whatever a loaded red invoice carries.
        if (!"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.VOLUME_INVOICE_CREATE_PDF))) {
            for (DynamicObject invoice : invoiceList) {
                invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            }
        }
        // Saved on the calling thread before the task is scheduled, so the status change is stored
        // even if the later cancellation fails.
        ImcSaveServiceHelper.update(invoiceList);
        ThreadPools.executeOnceIncludeRequestContext("imc_executeBatchCancelInvoice",
                () -> {
                    RequestContext.copyAndSet(context);
                    // invoiceList and cancelVo are shared with the pool thread, so callers must
                    // not modify them after this call.
                    for (DynamicObject invoice : invoiceList) {
                        InvoiceCancelHelper.cancelInvoice(invoice, cancelVo.getCanceler(), cancelVo.getAbolishReason());
                    }
                }
        );
    }
}
