/*
 * Serves the scan-to-invoice QR query: from a request carrying a QR key, a bill number and an
 * amount, it returns the bill data the scan page shows, together with display settings. processer
 * routes each request one of three ways. Gift-receipt codes go to queryGiftReceipt. Bills already
 * stored locally are converted and returned after an amount check. Otherwise oldScan builds the
 * bill from the QR key's default goods or pulls it from the ERP, fills defaults through setBill,
 * validates it through checkAndSetBill and reports check failures back to the ERP. Results and
 * failures are returned as ApiResult through ResponseVo, and the methods share no instance state
 * between calls.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsg2Erp;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanInvoiceVo;
import kd.imc.sim.common.vo.openapi.SendErpVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 扫码二维码查询接口
 */
public class QRGetBillServiceImpl implements OpenApiService {
    /**
     * Shared class logger, used for the raw request, the built bills and unexpected exceptions.
     */
    private static final Log LOGGER = LogFactory.getLog(QRGetBillServiceImpl.class);//日志

    /**
     * Rejects a null request or blank data before parsing, so the JSON parser never sees an empty
     * payload. A KDBizException, such as the unknown goods code thrown by
     * defaultGoodsConvert2BillVo, returns its own message. Any other exception is logged and
     * mapped to the generic scan error, so the caller gets an ApiResult instead of an exception.
     */
    public ApiResult processer(RequestVo requestVo) {
        if(null == requestVo
                || StringUtils.isBlank(requestVo.getData())){
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","QRGetBillServiceImpl_0","imc-sim-webapi",new Object[0]));
        }
        ScanInvoiceVo scanInvoiceVo = null;
        if(StringUtils.isNotEmpty(requestVo.getData())){
            // A payload such as "null" parses to null, which the next check turns into the same
            // empty-input failure.
            scanInvoiceVo = JSON.parseObject(requestVo.getData(),ScanInvoiceVo.class);
        }
        if(scanInvoiceVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空","QRGetBillServiceImpl_0","imc-sim-webapi",new Object[0]));
        }
        LOGGER.info("QRGetBill 入参：" + requestVo.getData());
        try {
            //入参校验
            if(MathUtils.isZero(scanInvoiceVo.getAmount())){
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),ResManager.loadKDString("扫码开票金额不能为0","QRGetBillServiceImpl_1","imc-sim-webapi",new Object[0]));
            }
            // Gift-receipt codes skip the QR key entirely: the receipt is looked up by bill
            // number, and the display settings come from the receipt's organization.
            if("giftReceipt".equals(scanInvoiceVo.getBillSource())){
                return queryGiftReceipt(scanInvoiceVo);
            }

            DynamicObject qrKeyDO = ScanApiHelper.getQrKeyDynamicObject(scanInvoiceVo.getQrKey());
            // As the message states, a QR key with scantype "0" only submits the buyer title and
            // cannot query an order.
            if ("0".equals(qrKeyDO.getString("scantype"))){
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("扫码提交抬头的qrKey不支持查询订单","QRGetBillServiceImpl_2","imc-sim-webapi",new Object[0]));
            }
            // The display settings are built once here and attached to the response of either
            // branch below.
            JSONObject qrJSON = this.getQrViewSetting(qrKeyDO);
            // A bill already stored locally takes precedence over fetching one from the ERP.
            DynamicObject originalBill = ScanApiHelper.getOriginalBillDynamicObject(scanInvoiceVo.getBillNo());
            // The stored totalamount must match the scanned amount. compareTo ignores scale, so
            // 100.0 matches 100.00, while 100.00 against 100.01 fails with the mismatch message.
            if (originalBill != null){
                //校验二维码金额与订单金额是否一致
                if (scanInvoiceVo.getAmount().compareTo(originalBill.getBigDecimal("totalamount")) != 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("二维码金额与订单金额不一致","QRGetBillServiceImpl_3","imc-sim-webapi",new Object[0]));
                }
                //生成开票申请单
                BillVo billVo = (BillVo)DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originalBill);
                // The response always takes its system source from the QR key and an empty
                // creator, whatever the stored bill held.
                billVo.setSystemSource(qrKeyDO.getString("systemcode"));
                billVo.setCreator("");
                //业务发票类型为空或参数“扫码开票重新查询业务发票类型”为“是”时，取二维码的发票类型
                String invoiceType = originalBill.getString("invoicetype");
                if (StringUtils.isEmpty(invoiceType) || "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SCAN_INVOICETYPE))) {
                    invoiceType = qrKeyDO.getString("invoicetype");
                }
                // Besides the chosen type, setInvoiceTypes receives the QR key's tax number and
                // device number.
                billVo.setInvoiceTypes(invoiceType,qrKeyDO.getString("eqinfotaxno"),qrKeyDO.getString("eqinfono"));
                LOGGER.info("QRGetBill 开票申请单数据 " + JSON.toJSONString(billVo));
                // Round-tripping through a JSON string turns the bean into a mutable JSONObject,
                // so extra keys such as qrViewSetting can be added.
                JSONObject billJSON = JSONObject.parseObject(JSON.toJSONString(billVo));
                // qrJSON is stored by reference, so the traveler flags put into it below for
                // special type E09 still appear under qrViewSetting when the response is
                // serialized.
                billJSON.put("qrViewSetting", qrJSON);
                //旅客信息
                if ("E09".equals(originalBill.getString("specialtype"))){
                    //旅客信息显示配置从扫码配置获取
                    qrJSON.put("travelerShow", "1".equals(ImcConfigUtil.getValue("scan_invoice","travelerShow")));
                    // Each traveler flag is true only when the scan_invoice configuration value is
                    // exactly "1"; an absent or different value gives false.
                    qrJSON.put("travelerRequired", "1".equals(ImcConfigUtil.getValue("scan_invoice","travelerRequired")));
                    // Adds the traveler card-type options from the original bill's travelers
                    // entry, so the page can offer them.
                    setComboEnum(billJSON,"cardTypeEnum", "sim_original_bill", "travelers.travelercardtype");
                }
                return ResponseVo.success(billJSON.toJSONString());
            }else {
                //同步从ERP拉取订单并预校验
                ApiResult result = this.oldScan(scanInvoiceVo, qrKeyDO);
                if(result.getSuccess()){
                    JSONObject resultJSON = JSONObject.parseObject(result.getData().toString());
                    resultJSON.put("qrViewSetting",qrJSON);
                    return ResponseVo.success(resultJSON.toString());
                }
                // Failures from oldScan, such as ERP errors, cancelled orders and check failures,
                // pass through with their own code and message.
                return ResponseVo.fail(result.getErrorCode(),result.getMessage());
            }
        }catch (KDBizException ex){
            // Business errors show their message to the scanner unchanged, without logging.
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(),ex.getMessage());
        }catch (Exception ex){
            LOGGER.error("QRGetBill Exception ", ex);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(),ScanApiErrCodeEnum.ERROR.getMsg());
        }
    }

    /**
     * 获取下拉框枚举值
     * @param billJSON 返回数据
     * @param returnKey 返回参数key
     * @param formId 单据id
     * @param propertyKey 单据字段key
     */
    private void setComboEnum(JSONObject billJSON, String returnKey, String formId, String propertyKey) {
        // Reads the combo options of a field from entity metadata and stores them under returnKey.
        // A dotted key such as "travelers.travelercardtype" is split into an entry name and a
        // field name, and the field is then found on the entry's row type. The casts require an
        // entry property and a combo property; any other type throws ClassCastException, which
        // processer reports as the generic error.
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(formId);
        ComboProp property ;
        if (!propertyKey.contains(".")){
            property = (ComboProp) billEntityType.getProperty("travelercardtype");
        } else {
            String[] split = propertyKey.split("\\.");
            DynamicObjectType itemObjectType = ((EntryProp) billEntityType.getProperty(split[0])).getDynamicCollectionItemPropertyType();
            property = (ComboProp) itemObjectType.getProperty(split[1]);
        }
        List<ValueMapItem> comboItems = property.getComboItems();
        List<Pair<String,String>>  cardTypeEnum = new ArrayList<>(comboItems.size());
        for (ValueMapItem comboItem : comboItems) {
            // Each option becomes a Pair of its stored value and its name in the current locale,
            // in the order the combo defines.
            cardTypeEnum.add(Pair.of(comboItem.getValue(), comboItem.getName().getLocaleValue()));
        }
        billJSON.put(returnKey, cardTypeEnum);
    }

    /**
     * 二维码的扫描配置
     * 返回前端处理
     */
    private JSONObject getQrViewSetting(DynamicObject qrKeyDO) {
        JSONObject qrJSON = new JSONObject();
        // The phone, email and remark settings are copied from the QR key as strings, unchanged.
        qrJSON.put("phonedisplayflag",qrKeyDO.getString("phonedisplayflag"));
        qrJSON.put("phonerequiredflag",qrKeyDO.getString("phonerequiredflag"));
        qrJSON.put("emaildisplayflag",qrKeyDO.getString("emaildisplayflag"));
        qrJSON.put("emailrequiredflag",qrKeyDO.getString("emailrequiredflag"));
        qrJSON.put("remarkdisplayflag",qrKeyDO.getString("remarkdisplayflag"));
        qrJSON.put("remarktips",qrKeyDO.getString("remarktips"));

        String buyerinfoabled = qrKeyDO.getString("buyerinfoabled");
        qrJSON.put("buyerinfoabled", buyerinfoabled);
        // buyerinfodisabled is the string inverse of buyerinfoabled. It is "true" only when
        // buyerinfoabled is exactly "false"; null, "true" or any other value gives "false", so
        // missing configuration leaves buyer info enabled.
        if("false".equals(buyerinfoabled)) {
            qrJSON.put("buyerinfodisabled", "true");
        }else {
            qrJSON.put("buyerinfodisabled", "false");
        }

        return qrJSON;
    }

    private ApiResult queryGiftReceipt(ScanInvoiceVo scanInvoiceVo) {
        // This first load selects no fields and only finds the receipt by billno. The reload by
        // primary key below brings the full object, items included, that the rest of the method
        // reads.
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle("sim_gift_receipt","",new QFilter("billno", "=", scanInvoiceVo.getBillNo()).toArray());
        if (giftReceipt == null){
            return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("未查询到对应的小票码订单","QRGetBillServiceImpl_4","imc-sim-webapi",new Object[0]));
        }
        giftReceipt = BusinessDataServiceHelper.loadSingle(giftReceipt.getPkValue(), "sim_gift_receipt");
        String receiptState = giftReceipt.getString("receiptstate");
        if ("3".equals(receiptState)){
            //已作废
            return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("该小票码已失效，请咨询商家","QRGetBillServiceImpl_6","imc-sim-webapi",new Object[0]));
        }else if ("4".equals(receiptState)){
            // 单据中心来源的小票码已失效时，清空单据中心单据上的小票码字段
            if ("billcenter".equals(giftReceipt.getString("source"))) {
                // Only the two gift fields are loaded, cleared to empty strings and updated, so
                // the billcenter bill no longer points at the expired receipt. A missing bill is
                // ignored.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle("sim_isomerism_bill_data",String.join(",", "giftbillno", "giftstatus"),new QFilter("id","=",giftReceipt.getLong("billcenterid")).toArray());
                if (bill != null) {
                    bill.set("giftbillno","");
                    bill.set("giftstatus","");
                    ImcSaveServiceHelper.update(bill);
                }
            }
            //已失效
            return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("该小票码已失效，请咨询商家","QRGetBillServiceImpl_6","imc-sim-webapi",new Object[0]));
        }
        //判断小票码是否过期
        Date expiringDate = giftReceipt.getDate("expiringdate");
        // Expiry applies only when expiringdate is set and the receipt is not in state "2", the
        // state for which an issued invoice is checked below. An expired receipt is saved as state
        // "4", so later scans stop at the earlier state check without comparing dates again.
        if (expiringDate != null && new Date().after(expiringDate) && !"2".equals(receiptState)){
            //变为已失效
            giftReceipt.set("receiptstate", "4");
            ImcSaveServiceHelper.save(giftReceipt);
            return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("该小票码已失效，请咨询商家","QRGetBillServiceImpl_6","imc-sim-webapi",new Object[0]));
        }
        BillVo billVo = (BillVo)DynamicObjectUtil.dynamicObject2Bean(BillVo.class, giftReceipt);
        // The total is derived as tax-inclusive amount minus tax. For example, 113.00 − 13.00
        // gives 100.00.
        billVo.setTotalAmount(billVo.getIncludeTaxAmount().subtract(billVo.getTotalTaxAmount()));
        billVo.setBuyerProperty(Integer.parseInt("0"));
        DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");
        List<BillDetailVo> billDetails = new ArrayList<>(items.size());
        // Only the goods name and row type are copied for each line. Row type 0 becomes line
        // property 2, and any other value is kept.
        for (DynamicObject item : items) {
            BillDetailVo billDetail = new BillDetailVo();
            billDetail.setGoodsName(item.getString("goodsname"));
            billDetail.setLineProperty(item.getInt("rowtype"));
            if (billDetail.getLineProperty() == 0){
                billDetail.setLineProperty(2);
            }
            billDetails.add(billDetail);
        }
        billVo.setBillDetail(billDetails);
        //assemble invoice
        if ("2".equals(receiptState)){
            // For state "2" an invoice must exist for the receipt's order number. A failed issue
            // status and any status other than ok each return their own message. Only a
            // successfully issued invoice sets valid state 2 and the wxid in the response.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",String.join(",", "issuestatus", "wxid"),new QFilter("orderno", "=", giftReceipt.getString("orderno")).toArray());
            if (invoice == null){
                return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("未查询到发票信息","QRGetBillServiceImpl_7","imc-sim-webapi",new Object[0]));
            }
            String issueStatus = invoice.getString("issuestatus");
            if (IssueStatusEnum.failed.getCode().equals(issueStatus)){
                return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("开票失败，请联系商家重新开票","QRGetBillServiceImpl_8","imc-sim-webapi",new Object[0]));
            }else if (!IssueStatusEnum.ok.getCode().equals(issueStatus)){
                return ResponseVo.fail(ErrorType.FAIL.getCode(),ResManager.loadKDString("开票中，请耐心等待，长时间处于开票中请联系商家","QRGetBillServiceImpl_9","imc-sim-webapi",new Object[0]));
            }
            billVo.setValidState(Integer.parseInt("2"));
            billVo.setWxId(invoice.getString("wxid"));
        }

        // The QR code management record of the receipt's organization supplies the display
        // settings and the fallback invoice types. It may be null, which getQrConfig turns into an
        // empty settings object.
        DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle("bdm_st_qr_code_manage",String.join(",", "phonedisplayflag", "phonerequiredflag", "emaildisplayflag", "emailrequiredflag", "remarkdisplayflag", "remarktips", "invoicetype"),new QFilter("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"))).toArray());
        // Maps each offered invoice type code to the same fixed BigDecimal value.
        Map<String, BigDecimal> map = new HashMap<>(10);
        String availableInvoiceType = giftReceipt.getString("availableinvoicetype");
        // The split trims entries and drops empty ones: " a, ,b " yields [a, b].
        List<String> invoiceTypeList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(availableInvoiceType);
        if ("billcenter".equals(giftReceipt.getString("source"))) {//单据中心的小票码只包含自身的发票类型
            for (String invoiceType : invoiceTypeList) {
                map.put(invoiceType, new BigDecimal("99999999999"));
            }
        } else {
            // Fallback order: the receipt's own list, then the organization setting's invoicetype,
            // then the four default types below.
            if (CollectionUtils.isEmpty(invoiceTypeList) && giftSetting != null && StringUtils.isNotBlank(giftSetting.getString("invoicetype"))){
                //取配置的发票类型
                invoiceTypeList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(giftSetting.getString("invoicetype"));
            }
            if (CollectionUtils.isEmpty(invoiceTypeList)){
                //两个都为空，使用默认的
                map.put(InvoiceType.ALL_E_NORMAL.getTypeCode(), new BigDecimal("99999999999"));
                map.put(InvoiceType.ALL_E_SPECIAL.getTypeCode(), new BigDecimal("99999999999"));
                map.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
                map.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
            }else {
                //如果小票码订单发票类型不在配置中，需要优先使用小票码订单发票类型
                if (!invoiceTypeList.contains(billVo.getInvoiceType())){
                    // The receipt's own type is added when the list lacks it, without the
                    // description check that list entries get. For example, the list [A, B] with
                    // receipt type C gives the keys C, A and B, minus any list code that has no
                    // description.
                    map.put(billVo.getInvoiceType(), new BigDecimal("99999999999"));
                }
                for (String invoiceType : invoiceTypeList) {
                    // List codes for which InvoiceType gives no description are dropped.
                    if (StringUtils.isNotBlank(InvoiceType.getInvoiceDesc(invoiceType))){
                        //可能有脏数据
                        map.put(invoiceType, new BigDecimal("99999999999"));
                    }
                }
            }
        }
        // This map replaces whatever invoice types the bean conversion produced.
        billVo.setInvoiceTypes(map);
        JSONObject resultJSON = JSONObject.parseObject(JSON.toJSONString(billVo));
        // Here the display settings come from the organization setting, not from a QR key, and
        // they lack the buyer-info flags that getQrViewSetting adds.
        resultJSON.put("qrViewSetting",getQrConfig(giftSetting));
        return ResponseVo.success(resultJSON.toString());
    }
    
    /**
     * Copies the six phone, email and remark settings. Without a setting it returns an empty
     * object, so qrViewSetting is still present in the response.
     */
    private JSONObject getQrConfig(DynamicObject giftSetting) {
        //构建配置
        JSONObject qrJSON = new JSONObject();
        if (giftSetting == null){
            //如果没有，不返回配置
            return qrJSON;
        }
        qrJSON.put("phonedisplayflag",giftSetting.getString("phonedisplayflag"));
        qrJSON.put("phonerequiredflag",giftSetting.getString("phonerequiredflag"));
        qrJSON.put("emaildisplayflag",giftSetting.getString("emaildisplayflag"));
        qrJSON.put("emailrequiredflag",giftSetting.getString("emailrequiredflag"));
        qrJSON.put("remarkdisplayflag",giftSetting.getString("remarkdisplayflag"));
        qrJSON.put("remarktips",giftSetting.getString("remarktips"));
        return qrJSON;
    }

    /**
     * 通过对接ERP服务自动生成申请单
     */
    public ApiResult oldScan(ScanInvoiceVo scanInvoiceVo, DynamicObject qrKeyDO) {
        BillVo billVo;

        // With defaultgoods set, a single-line bill is built from the QR configuration and the
        // scanned amount. An unknown goods code throws KDBizException.
        if(qrKeyDO.getBoolean("defaultgoods")){
            // 默认开票项转换开票申请
            billVo = this.defaultGoodsConvert2BillVo(qrKeyDO, scanInvoiceVo);
            LOGGER.info("QR.GET.BILL-默认开票项数据：" + JSON.toJSONString(billVo));
        }else{
            CallbackResponseVo resp;
            // 拉取开票申请单据
            resp = SendMsg2Erp.send(qrKeyDO.getString("systemcode"), "GET.ORDER", scanInvoiceVo.getBillNo());
            // A non-OK ERP reply is returned with the ERP's own code and message.
            if (!ApiErrCodeEnum.OK.getCode().equals(resp.getCode())) {
                return ResponseVo.fail(resp.getCode(), resp.getMessage());
            }
            BillScanErpVo scanErpVo = JSON.parseObject(resp.getData(), BillScanErpVo.class);
            // A cancalState of 1 means the ERP marked the order cancelled.
            if(1 == scanErpVo.getCancalState()){
                return ResponseVo.fail(ApiErrCodeEnum.QR_ORDER_CANCAL.getCode(), ApiErrCodeEnum.QR_ORDER_CANCAL.getMsg());
            }

            // A blank seller tax number from the ERP is accepted. A non-blank one must equal the
            // QR key's eqinfotaxno.
            if(StringUtils.isNotBlank(scanErpVo.getSellerTaxpayerId()) && !scanErpVo.getSellerTaxpayerId().equals(qrKeyDO.getString("eqinfotaxno"))){
                return ResponseVo.fail(ApiErrCodeEnum.QR_ORDER_CANCAL.getCode(), ResManager.loadKDString("二维码key值对应税号和订单税号不一致，请联系商家提供新的二维码。","QRGetBillServiceImpl_17","imc-sim-webapi",new Object[0]));
            }

            billVo = this.erpBillWarpData(scanErpVo);
            LOGGER.info("QR.GET.BILL-拉取的开票单：" + JSON.toJSONString(billVo));
        }

        // 赋值默认参数
        this.setBill(billVo, qrKeyDO, scanInvoiceVo);
        // 单据做一些检验，处理一些前端转换类型
        ApiResult apiResult = this.checkAndSetBill(billVo);
        if (!apiResult.getSuccess()) {
            //推送ERP回传状态值 ORDER.STATUS
            if (StringUtils.isNotEmpty(scanInvoiceVo.getSystemCode())) {
                // The callback goes to the request's systemCode, not the QR key's systemcode used
                // for fetching, and is skipped when that code is empty. It carries
                // "bill.check.error", the check message, the QR key's tax number and the bill
                // number.
                SendMsg2Erp.callBackMsg(scanInvoiceVo.getSystemCode(), "ORDER.STATUS", SendErpVo.createMsg("bill.check.error", apiResult.getMessage(), qrKeyDO.getString("eqinfotaxno"),
                        scanInvoiceVo.getBillNo()));
            }
            return apiResult;
        }
        return ResponseVo.success(JSON.toJSONString(billVo));
    }

    /**
     * BeanUtils copies matching properties from the ERP object into a new BillVo, then totalAmount
     * is taken from billAmount. If copying throws, the error is logged and the ERP object itself
     * is returned, since it is a BillVo subtype; totalAmount is then not taken from billAmount.
     */
    private BillVo erpBillWarpData(BillScanErpVo scanErpVo){
        try {
            BillVo billVo = new BillVo();
            BeanUtils.copyProperties(billVo, scanErpVo);
            billVo.setTotalAmount(scanErpVo.getBillAmount());
            return billVo;
        }catch (Exception ex){
            LOGGER.error("移动端单据转换异常", ex);
        }
        return scanErpVo;
    }

    /**
     * 填充销方信息 seller
     * 包括开票机信息
     */
    private void warpSaleInfo(BillVo bill, DynamicObject qrKeyDO) {
        // The bill date is today, formatted yyyy-MM-dd in the server's default time zone.
        bill.setBillDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        String taxNo = qrKeyDO.getString("eqinfotaxno");
        String orgCode = bill.getOrgCode();
        // Seller details come from the lookup by the QR key's tax number and the bill's org code,
        // and overwrite any ERP values. The seller tax number checked later in checkAndSetBill
        // therefore comes from here.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNoAndOrgCode(taxNo, orgCode);
        bill.setSellerName(saleInfo.getSaleName());
        bill.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
        bill.setSellerAddressAndTel(saleInfo.getSaleAddrAndPhone());
        bill.setSellerBankAndAccount(saleInfo.getSaleBankAndBankAcc());
    }

    /**
     * 设置默认参数
     */
    public void setBill(BillVo billVo, DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo){
        // The bill number and device always come from the scan and the QR key, even for
        // ERP-supplied bills.
        billVo.setBillNo(scanInvoiceVo.getBillNo());
        billVo.setDeviceNo(qrKeyDO.getString("eqinfono"));
        //销方信息
        this.warpSaleInfo(billVo,qrKeyDO);
        //开票
        if (StringUtils.isEmpty(billVo.getDrawer())){
            // Drawer, payee and reviewer are all taken from the device record, but only when
            // drawer is empty. A bill that has a drawer keeps its own payee and reviewer, even
            // blank ones.
            DynamicObject equipmentDO = EquipmentUtil.getEquipmentDynamicObjectByDevNo(qrKeyDO.getString("eqinfono"), qrKeyDO.getString("eqinfotaxno"));
            billVo.setDrawer(equipmentDO.getString("drawer"));
            billVo.setPayee(equipmentDO.getString("payee"));
            billVo.setReviewer(equipmentDO.getString("reviewer"));
        }

        //是否有抵扣金额，设置税额方式
        if (billVo.getDeduction() != null && billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0){
            // Any non-zero deduction, positive or negative, selects the deduction taxation style.
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }

        billVo.setInvoiceTypes(qrKeyDO.getString("invoicetype"),qrKeyDO.getString("eqinfotaxno"),qrKeyDO.getString("eqinfono"));//范数校验使用
        // The header tax rate is copied from the first detail line, so at least one detail line is
        // required; an empty list throws here.
        billVo.setTaxRate(billVo.getBillDetail().get(0).getTaxRate());
        billVo.setAutoInvoice(1);
        billVo.setPriority(1);
        billVo.setBillProperty(1);

        // 是否有抵扣金额，抵扣额 > 0的，设置为差额征收
        if (billVo.getDeduction() != null && billVo.getDeduction().compareTo(BigDecimal.ZERO)!=0 ){
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
        //商品行优惠政策标识为空时默认为0
        if (billVo.getBillDetail() != null) {
            billVo.getBillDetail().forEach(detailVo -> {
                if (detailVo.getPrivilegeFlag() == null) {
                    // Only null privilege flags are set to 0; existing values are kept.
                    detailVo.setPrivilegeFlag(Integer.valueOf("0"));
                }
            });
        }

    }

    /**
     * 默认开票项转换开票申请
     */
    public BillVo defaultGoodsConvert2BillVo(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo) {
        // Builds a one-line bill whose tax-inclusive amount is the scanned amount, with the QR
        // key's tax rate and normal taxation. The goods record must match both the number and the
        // name configured on the QR key. With no match, KDBizException is thrown with the goods
        // code, and processer returns it as the message.
        BillVo bill = new BillVo();
        bill.setBillNo(scanInvoiceVo.getBillNo());
        bill.setBillDetail(new ArrayList<>(1));
        String goodsCode = qrKeyDO.getString("goodscode");
        String goodsName = qrKeyDO.getString("goodsname");
        bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());//普通征收
        bill.setSystemSource(qrKeyDO.getString("systemcode"));//设置来源账号
        bill.setDeviceNo(qrKeyDO.getString("eqinfono"));
        bill.setAutoInvoice(1);
        bill.setIncludeTaxFlag(1);//含税标识
        bill.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        bill.setTaxRate(qrKeyDO.getString("taxrate"));
        //获取商品信息
        QFilter filter = new QFilter("number", "=", goodsCode);
        filter.and("name", "=", goodsName);

        DynamicObject goodInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, filter.toArray());

        BillDetailVo billDetailVo = new BillDetailVo();
        // The single line gets line property 2 and row number 1.
        billDetailVo.setLineProperty(2);
        billDetailVo.setDetailRowNo(1);

        if (null != goodInfo) {
            this.setBillData(qrKeyDO, scanInvoiceVo, bill, goodInfo, billDetailVo);
            bill.getBillDetail().add(billDetailVo);
            return bill;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("商品编码%s不存在","QRGetBillServiceImpl_10","imc-sim-webapi",new Object[0]), goodsCode));
        }
    }

    /**
     * Splits the scanned tax-inclusive amount into net and tax, fills the single line from the
     * goods record, and writes the same figures to the header and the line. The taxrate string
     * must be a decimal fraction such as "0.13", because it is added to 1.
     */
    public void setBillData(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo, BillVo bill, DynamicObject goodInfo, BillDetailVo billDetailVo) {
        //因为保留两位小数所以税额需要另外计算
        BigDecimal amount = scanInvoiceVo.getAmount().divide(BigDecimal.ONE.add(new BigDecimal(qrKeyDO.getString("taxrate"))), 2, BigDecimal.ROUND_HALF_UP);
        bill.setTotalAmount(amount);
        BigDecimal tax = scanInvoiceVo.getAmount().subtract(amount);
        bill.setTotalTaxAmount(tax);
        billDetailVo.setGoodsCode(qrKeyDO.getString("goodscode"));
        billDetailVo.setGoodsName(qrKeyDO.getString("goodsname"));
        billDetailVo.setSpecification(goodInfo.get("specifications") + "");
        billDetailVo.setUnits(goodInfo.get("unit") + "");
        //对于自由录入商品默认开票行定义 价格量为默认字段 都有数据回显 故判断是否有价格量
        String price = goodInfo.get("price") + "";
        // A price string of "0" or one starting with "0E", the scientific form of a zero
        // BigDecimal such as 0E-10, counts as no price. Quantity and unit prices are then left
        // unset.
        if (StringUtils.isNotBlank(price) && !("0".equals(price)) && !price.startsWith("0E")) {
            // When isinclusive is "1", price is the tax-inclusive unit price and prices the net
            // one, and quantity comes from the inclusive amount. For example, 113.00 at 11.3 gives
            // 10 by the rule above. Otherwise the two fields swap roles, and quantity comes from
            // the net amount.
            if ("1".equals(goodInfo.get("isinclusive") + "")) {
                billDetailVo.setIncludeTaxPrice(goodInfo.get("price") + "");//价格含税时 含税单价取price
                billDetailVo.setPrice(goodInfo.get("prices") + "");
                //本次开票行数量=本次开票金额（明细行或单据含税金额）÷单价（根据标志取含税/不含税单价）
                BigDecimal num = UnitPriceHelper.calcNum(bill.getIncludeTaxAmount(), new BigDecimal(billDetailVo.getIncludeTaxPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            } else {//价格不含税时 不含税单价取price
                billDetailVo.setIncludeTaxPrice(goodInfo.get("prices") + "");
                billDetailVo.setPrice(goodInfo.get("price") + "");
                BigDecimal num = UnitPriceHelper.calcNum(bill.getTotalAmount(), new BigDecimal(billDetailVo.getPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            }
        }

        billDetailVo.setRevenueCode(goodInfo.getDynamicObject("taxcode").getString("number"));
        // 优惠政策字段
        String priFlag = goodInfo.get("privilegeflag") + "";
        // An empty privilegeflag becomes 0; otherwise the text must parse as an integer.
        billDetailVo.setPrivilegeFlag(StringUtils.isEmpty(priFlag) ? 0 : Integer.parseInt(priFlag));
        billDetailVo.setPrivilegeContent(goodInfo.get("privilegetype") + "");
        // The line repeats the header figures: inclusive equals the scanned amount, and net and
        // tax equal the values computed above.
        billDetailVo.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        billDetailVo.setAmount(amount);
        billDetailVo.setTaxRate(qrKeyDO.getString("taxrate"));
        billDetailVo.setTaxAmount(tax);
    }

    /**
     * 做校验和数据的转化
     */
    private ApiResult checkAndSetBill(BillVo billVo){
        // Runs the checks in a fixed order and returns at the first failure: device and taxpayer,
        // org code, seller record, seller tax number match, seller validation, GBK name limits,
        // then the detail lines. Along the way it sets billProperty and orgId on the bill.
        billVo.setBillProperty(1);
        // 以下是新增校验
        VerifyResult devResult = BaseCheckService.checkDevNo(billVo.getDeviceNo(), billVo.getSellerTaxpayerId());
        if (!devResult.isSucceed()) {
            return ResponseVo.fail(devResult.getCode(), devResult.getDesc());
        }
        // checkAndFillOrgCode reports errors through checkMsg. Otherwise its orgId must be present
        // and parse as a Long.
        Map<String, String> orgInfo = ApiVerifyUtil.checkAndFillOrgCode(billVo.getSellerTaxpayerId(), billVo.getOrgCode(), billVo.getDeviceNo());
        if (StringUtils.isNotEmpty(orgInfo.get("checkMsg"))){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),String.format(ResManager.loadKDString("单据编号[%1$s]存在错误[%2$s]","QRGetBillServiceImpl_11","imc-sim-webapi",new Object[0]), billVo.getBillNo(), orgInfo.get("checkMsg")));
        }
        //set业务组织id
        billVo.setOrgId(Long.valueOf(orgInfo.get("orgId")));
        QFilter qFilter = new QFilter("number", "=", billVo.getSellerTaxpayerId());
        DynamicObject seller = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"), qFilter.toArray());
        if(null == seller){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护","QRGetBillServiceImpl_12","imc-sim-webapi",new Object[0]), billVo.getBillNo(),billVo.getSellerTaxpayerId()));
        }
        qFilter = new QFilter("taxno", "=", billVo.getSellerTaxpayerId()).and("ischeck","=", "1");
        // The invoice setting is limited to ischeck "1" and may be null; it is passed to
        // validBillSeller either way.
        DynamicObject sellerInvoiceSetting = BusinessDataServiceHelper.loadSingle("sim_invoice_setting", "invoiceaddr,openuserbank", qFilter.toArray());

        if(!billVo.getSellerTaxpayerId().equals(seller.getString("number"))){
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(), ResManager.loadKDString("单据编号传入的销方纳税人识别号不一致","QRGetBillServiceImpl_13","imc-sim-webapi",new Object[0]));
        }

        ApiResult validResult = BillValidaterHelper.validBillSeller(billVo, seller, sellerInvoiceSetting, ValidTypeEnum.BILL);
        if(!validResult.getSuccess()){
            return validResult;
        }

        //校验开票人、收款人、复核人：须为GBK编码且不超过16字节
        if (StringUtils.isNotBlank(billVo.getDrawer())) {
            // GBK usually stores a Chinese character in 2 bytes and an ASCII character in 1, so 16
            // bytes allows about 8 Chinese or 16 ASCII characters. Blank names skip this check.
            if (!GBKUtils.checkValidGbk(billVo.getDrawer()) || GBKUtils.getGBKLength(billVo.getDrawer()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节","QRGetBillServiceImpl_14","imc-sim-webapi",new Object[0]),  billVo.getBillNo(), billVo.getDrawer(), 16));
            }
        }

        if (StringUtils.isNotBlank(billVo.getPayee())) {
            if (!GBKUtils.checkValidGbk(billVo.getPayee()) || GBKUtils.getGBKLength(billVo.getPayee()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]收款人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节","QRGetBillServiceImpl_15","imc-sim-webapi",new Object[0]), billVo.getBillNo(), billVo.getPayee(), 16));
            }
        }

        if (StringUtils.isNotBlank(billVo.getReviewer())) {
            if (!GBKUtils.checkValidGbk(billVo.getReviewer()) || GBKUtils.getGBKLength(billVo.getReviewer()) > 16) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]复核人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节","QRGetBillServiceImpl_16","imc-sim-webapi",new Object[0]), billVo.getBillNo(), billVo.getReviewer(), 16));
            }
        }
        //单据明细入参统一校验
        validResult = BillValidaterHelper.validBillDetailEntrance(billVo, ValidTypeEnum.BILL);
        //单据明细入参校验不通过
        if (!validResult.getSuccess()) {
            // A detail-line failure returns that helper's own result.
            return validResult;
        }
        // The literal "success" data is ignored by oldScan, which returns the bill itself.
        return ResponseVo.success("success");
    }


}
