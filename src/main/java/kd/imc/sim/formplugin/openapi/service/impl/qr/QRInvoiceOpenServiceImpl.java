/*
 * Handles a scan-to-invoice request by parsing the request data into a ScanInvoiceVo and sending
 * it down one of three paths. A "giftReceipt" bill source claims the gift receipt, then builds,
 * saves and queues a sim_vatinvoice from it. An existing sim_original_bill with the given bill
 * number has its buyer fields overwritten, is saved, and is passed by primary key to
 * BillPushServiceImpl's auto-issue. With no such bill, the BillVo is pushed through
 * BillPushServiceImpl.processer under the system code of the scan-invoice setting named by qrKey.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravlerInfoVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.SimpleGoodsNameUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanInvoiceVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;

import org.apache.commons.collections.CollectionUtils;

public class QRInvoiceOpenServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(QRInvoiceOpenServiceImpl.class);


    @Override
    public ApiResult processer(RequestVo requestVo) {
        if(null == requestVo){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "QRInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        ScanInvoiceVo scanInvoiceVo = null;
        // Blank data leaves scanInvoiceVo null, so blank data and JSON without a bill both end in
        // the same empty-data failure below.
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            scanInvoiceVo = JSON.parseObject(requestVo.getData(), ScanInvoiceVo.class);
        }
        if (scanInvoiceVo == null || scanInvoiceVo.getBill() == null){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode() ,ResManager.loadKDString("数据传入为空" ,"QRInvoiceOpenServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // Logging happens only after validation, so rejected requests are not logged here.
        LOGGER.info("QRInvoiceOpen 入参: " + JSONObject.toJSONString(requestVo));

        BillVo billVo = scanInvoiceVo.getBill();
        if ("giftReceipt".equals(scanInvoiceVo.getBillSource())) {
            return giftReceiptIssue(scanInvoiceVo, billVo);
        }
        // Looks the bill up by billno only; the result decides between updating an existing bill
        // and pushing a new one.
        DynamicObject billDO = BusinessDataServiceHelper.loadSingle("sim_original_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true), new QFilter("billno" ,"=", scanInvoiceVo.getBillNo()).toArray());
        BillPushServiceImpl billPushService = new BillPushServiceImpl();
        if (billDO == null) {
            // 单据为空走提交开票流程
            String qrKey = scanInvoiceVo.getQrKey();
            DynamicObject qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"), new QFilter("number", "=", qrKey).toArray());
            if (qrKeyDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("未查询到扫码开票配置", "QRInvoiceOpenServiceImpl_3", "imc-sim-webapi", new Object[0]));
            }
            List<BillVo> billList = new ArrayList<>(1);
            // The one BillVo is marked with autoInvoice 1 and the scanning user's id before it is
            // serialized, so the pushed bill carries both.
            billVo.setAutoInvoice(1);
            billVo.setWxId(scanInvoiceVo.getUserId());
            billList.add(billVo);
            // Replaces the request's scan payload with a JSON array holding the single bill, which
            // is the shape handed to BillPushServiceImpl.processer; the original payload is not
            // put back.
            requestVo.setData(JSON.toJSONString(billList));
            // the push runs as the qrKey's business system; the answer still goes back to the caller's system
            String callerSystemCode = requestVo.getBusinessSystemCode();
            requestVo.setBusinessSystemCode(qrKeyDO.getString("systemcode"));
            ApiResult pushResult = billPushService.processer(requestVo);
            requestVo.setBusinessSystemCode(callerSystemCode);
            return pushResult;
        }
        // 更新买方信息
        billDO.set("buyername" ,billVo.getBuyerName());
        // Strips space characters and upper-cases the taxpayer id, e.g. " 91ab 12" becomes
        // "91AB12"; a null id stays null.
        billDO.set("buyertaxno" ,billVo.getBuyerTaxpayerId() == null ? null : billVo.getBuyerTaxpayerId().replaceAll(" " ,"").toUpperCase());
        // These buyer fields are set even when the VO value is null, so a missing value clears
        // what was stored; only the invoice type below is guarded against blanks.
        billDO.set("buyeraddr" ,billVo.getBuyerAddressAndTel());
        billDO.set("buyerbank" ,billVo.getBuyerBankAndAccount());
        billDO.set("buyerphone" ,billVo.getBuyerRecipientPhone());
        billDO.set("buyeremail" ,billVo.getBuyerRecipientMail());
        billDO.set("buyerproperty" ,billVo.getBuyerProperty());

        // 发票类型不为空时更新
        if(StringUtils.isNotBlank(billVo.getInvoiceType())){
            billDO.set("invoicetype" ,billVo.getInvoiceType());
        }
        // 扫码用户id
        billDO.set("wxid" ,scanInvoiceVo.getUserId());

        // 小票备注
        billDO.set("invoiceremark", billVo.getRemark());

        // 特定业务类型为E09时，更新出行人信息
        if ("E09".equals(billDO.getString("specialtype"))){
            // Travelers are replaced only when a non-empty list is sent; a null or empty list
            // keeps the bill's existing travelers.
            List<BillTravlerInfoVo> travelerList = billVo.getTravelerList();
            if (!CollectionUtils.isEmpty(travelerList)){
                DynamicObjectCollection travelers = billDO.getDynamicObjectCollection("travelers");
                travelers.clear();
                for (int i = 0; i < travelerList.size(); i++) {
                    DynamicObject traveler = travelers.addNew();
                    DynamicObjectUtil.bean2DynamicObject(travelerList.get(i), traveler);
                    // Sequence numbers are rebuilt from 1 in list order, e.g. three travelers get
                    // seq 1, 2, 3.
                    traveler.set("seq", i+1);
                }
            }
        }

        // The bill is saved before issuing because the auto-issue call receives only its primary
        // key.
        ImcSaveServiceHelper.save(billDO);

        // 执行提交开票
        Set<Object> autoInvoice = new HashSet<>(1);
        Set<Object> autoMerge = new HashSet<>(1);
        autoInvoice.add(billDO.getPkValue());
        // Only the autoInvoice set holds this bill's key; the merge set stays empty.
        int mergeRule = 0;
        billPushService.executeAutoIssueInvoice(autoInvoice, autoMerge, mergeRule, true, null);

        // The result of executeAutoIssueInvoice is not inspected, so this success message is
        // returned once the call returns.
        return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]), null);
    }

    /**
     * 礼品小票提交开票逻辑
     */
    private ApiResult giftReceiptIssue(ScanInvoiceVo scanInvoiceVo, BillVo billVo) {
        // The first load reads only receiptstate for the check; the full receipt is loaded at 148
        // only when it can still be claimed.
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle("sim_gift_receipt","receiptstate", new QFilter("billno" ,"=", scanInvoiceVo.getBillNo()).toArray());
        if (giftReceipt == null){
            return ResponseVo.fail(ErrorType.FAIL.getCode(), ResManager.loadKDString("未查询到小票码", "QRInvoiceOpenServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // Only state "1" goes on to issue. Any other state returns the same success message
        // without creating an invoice, so a repeated scan of an already-claimed receipt ("2")
        // reports success.
        if (!"1".equals(giftReceipt.getString("receiptstate"))){
            return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]), null);
        }
        // The same order number is written to the receipt and to the invoice, which links the two
        // records.
        String orderNo = UUID.randomUUID();

        giftReceipt = BusinessDataServiceHelper.loadSingle(giftReceipt.getPkValue(), "sim_gift_receipt");
        giftReceipt.set("buyerphone", billVo.getBuyerRecipientPhone());
        // 设置为已领取
        giftReceipt.set("receiptstate", "2");
        // 订单号
        giftReceipt.set("orderno", orderNo);
        // The receipt is saved as claimed before the invoice is built and saved.
        ImcSaveServiceHelper.save(giftReceipt);

        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The new invoice starts as a copy of the receipt's fields and items. The buyer fields
        // that follow override the copied values.
        DynamicObjectUtil.copyDynamicObject(giftReceipt, invoice, false, true, true);
        invoice.set("buyername" ,billVo.getBuyerName());
        invoice.set("buyertaxno" ,billVo.getBuyerTaxpayerId() == null ? null : billVo.getBuyerTaxpayerId().replaceAll(" " ,"").toUpperCase());
        invoice.set("buyeraddr" ,billVo.getBuyerAddressAndTel());
        invoice.set("buyerbank" ,billVo.getBuyerBankAndAccount());
        invoice.set("buyerphone" ,billVo.getBuyerRecipientPhone());
        invoice.set("buyeremail" ,billVo.getBuyerRecipientMail());
        invoice.set("buyerproperty" ,billVo.getBuyerProperty());
        invoice.set("invoicetype", billVo.getInvoiceType());

        // The net amount is the copied total minus the copied tax, e.g. 113.00 − 13.00 = 100.00.
        invoice.set("invoiceamount", invoice.getBigDecimal("totalamount").subtract(invoice.getBigDecimal("totaltax")));
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org")));
        invoice.set("createtime", new Date());
        invoice.set("buyertype" ,"12");
        invoice.set("specialtype" ,"00");
        // The bill date takes the receipt's creation time, while createtime is the moment of
        // issuing.
        invoice.set("billdate" ,giftReceipt.get("createtime"));
        invoice.set("issuetype","0");
        // 征税类型
        invoice.set("taxedtype" ,TaxedTypeEnum.normal.getValue());
        // The batch marker is the bill number that was copied from the receipt.
        invoice.set("batchbelong" ,invoice.getString("billno"));
        // 无需审批
        invoice.set("issuebillstatus" ,BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        // The bill status and both write-back statuses are cleared so that the copied receipt
        // values do not carry over to the new invoice.
        invoice.set("billstatus" ,"");
        // 清空回写状态
        invoice.set("issuewritebackstatus", "");
        invoice.set("abolishwritebackstatus", "");
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("orderno", orderNo);
        invoice.set("wxid", scanInvoiceVo.getUserId());
        invoice.set("systemsource", giftReceipt.getString("source"));

        DynamicObjectCollection giftReceiptItems = giftReceipt.getDynamicObjectCollection("items");
        DynamicObjectCollection invoiceItems = invoice.getDynamicObjectCollection("items");
        // The result is true if the invoice type is all-electronic, or if AllEleAuthHelper reports
        // true for the seller tax number and type. It feeds the unit-price calculation below.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) || AllEleAuthHelper.elePaperSetValue(invoice.getString("salertaxno"), invoice.getString("invoicetype"));
        // Items are walked only when both collections are non-empty. Receipt and invoice items are
        // matched by index, relying on the copy keeping their order.
        if (giftReceiptItems != null && invoiceItems != null && giftReceiptItems.size() > 0 && invoiceItems.size() > 0) {
            for (int i = 0; i < invoiceItems.size(); i++) {
                DynamicObject invoiceItem = (DynamicObject) invoiceItems.get(i);
                // 折扣行的上一行设为被折扣行
                if ("1".equals(invoiceItem.getString("rowtype"))){
                    ((DynamicObject) invoiceItems.get(i - 1)).set("rowtype", "2");
                }
                // The line net amount is the tax-inclusive amount minus tax, e.g. 113 − 13 = 100.
                // The unit price is then derived from that net and the quantity.
                BigDecimal amount = invoiceItem.getBigDecimal("taxamount").subtract(invoiceItem.getBigDecimal("tax"));
                invoiceItem.set("amount", amount);
                invoiceItem.set("unitprice", PriceHelper.calcPriceOrNum(amount, invoiceItem.getBigDecimal("num"), isAllEle));

                // 设置简称商品名
                DynamicObject goodsObject =((DynamicObject) giftReceiptItems.get(i)).getDynamicObject("goodsid");
                if (goodsObject != null){
                    // Only a two-element result is used, with [0] as the short name and [1] as the
                    // full goods name; otherwise the copied names stay.
                    String[] array = SimpleGoodsNameUtil.getInvoiceItemGoodsNameByCondition(goodsObject);
                    if (array != null && array.length == 2){
                        invoiceItem.set("simplegoodsname", array[0]);
                        invoiceItem.set("goodsname", array[1]);
                    }
                }
            }
        }

        ImcSaveServiceHelper.save(invoice);
        // The invoice is queued for issuing only after it has been saved.
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoice});
        return ResponseVo.success(ResManager.loadKDString("提交开票成功", "QRInvoiceOpenServiceImpl_1", "imc-sim-webapi", new Object[0]), null);
    }
}
