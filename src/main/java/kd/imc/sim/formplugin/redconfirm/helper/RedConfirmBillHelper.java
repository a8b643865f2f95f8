/*
 * Builds, submits, downloads and converts red confirmation bills. formatRedConfirm and
 * formatRedConfirmFromVehicle create an unsaved bill from a blue invoice through fillMain, with
 * the amounts negated. submit posts a bill to the tax bureau and saves the number, UUID and status
 * it returns. download merges bills fetched from the bureau by their number. createWaitInvoice
 * turns a bill into a pending red invoice whose infocode equals the bill number. The Lqpt query
 * helpers throw on failure or return the reply data, and parseDownloadResponse maps a detail reply
 * into the download DTO.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadItemDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadResponseDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.redconfirm.RedConfirmQueryRequestDTO;
import kd.imc.sim.formplugin.issuing.control.InvoiceSyncControl;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字确认单（sim_red_confirm_bill）：生成、提交税局、下载、由确认单生成红字待开发票
 */
public class RedConfirmBillHelper {

    private static final Log LOG = LogFactory.getLog(RedConfirmBillHelper.class);

    private static final String RED_CONFIRM = "sim_red_confirm_bill";

    /** 上传状态：未上传 */
    private static final String UPLOAD_NONE = "0";

    /** 上传状态：上传成功 */
    private static final String UPLOAD_SUCCESS = "1";

    /** 上传状态：上传失败 */
    private static final String UPLOAD_FAIL = "2";

    /** 单据来源：税局下载 */
    private static final String SOURCE_DOWNLOAD = "1";

    /** 单据来源：开放平台接入 */
    private static final String SOURCE_OPENAPI = "4";

    /** 表头与明细取负数的金额字段 */
    private static final String[] NEGATE_HEADER = {"invoiceamount", "totaltax", "totalamount"};

    private static final String[] NEGATE_ITEM = {"num", "amount", "tax", "taxamount"};

    /** 不随蓝票带到红字确认单的字段 */
    private static final String[] CLEAR_FIELDS = {"invoicecode", "invoiceno", "issuetime", "remark", "billno", "number",
        "govuuid", "confirmstatus", "checkcode", "fileurl", "infocode"};

    /**
     * 提交红字确认单到税局：成功时回写确认单编号、税局UUID、确认状态并返回null；失败时置为上传失败并返回失败结果
     */
    public static ApiResult submit(DynamicObject redConfirm) {
        // The tax number that authenticates the call depends on who enters the bill (see
        // getApplyTaxNo), while the payload itself carries both parties.
        String taxNo = getApplyTaxNo(redConfirm);
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
        request.put("account", redConfirm.getString("account"));
        request.put("enterIdentity", redConfirm.getString("enteridentity"));
        request.put("salerTaxNo", redConfirm.getString("salertaxno"));
        request.put("salerName", redConfirm.getString("salername"));
        request.put("buyerTaxNo", redConfirm.getString("buyertaxno"));
        request.put("buyerName", redConfirm.getString("buyername"));
        request.put("originalInvoiceCode", redConfirm.getString("originalinvoicecode"));
        request.put("originalInvoiceNo", redConfirm.getString("originalinvoiceno"));
        Date originalIssueTime = redConfirm.getDate("originalissuetime");
        // A missing original issue time is sent as null rather than passed to the formatter.
        request.put("originalIssueTime", originalIssueTime == null ? null : DateUtils.format(originalIssueTime, DateUtils.YYYY_MM_DD_HH_MM_SS));
        request.put("invoiceType", redConfirm.getString("invoicetype"));
        // The stored reason is the internal code and is converted back to the bill code the
        // interface expects.
        request.put("redReason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redConfirm.getString("redreason")));
        // invoiceamount is the net total and is sent as totalAmount; the bill's totalamount (net
        // plus tax) is not sent.
        request.put("totalAmount", redConfirm.getBigDecimal("invoiceamount"));
        request.put("totalTax", redConfirm.getBigDecimal("totaltax"));
        JSONArray items = new JSONArray();
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            JSONObject row = new JSONObject();
            row.put("seq", item.getInt("seq"));
            // originseq links each row to its blue invoice line, and the tax rate is sent as
            // stored.
            row.put("originalSeq", item.get("originseq"));
            row.put("goodsCode", item.getString("goodscode"));
            row.put("goodsName", item.getString("goodsname"));
            row.put("specification", item.getString("specification"));
            row.put("unit", item.getString("unit"));
            row.put("num", item.getBigDecimal("num"));
            row.put("unitPrice", item.getBigDecimal("unitprice"));
            row.put("amount", item.getBigDecimal("amount"));
            row.put("taxRate", item.get("taxrate"));
            row.put("tax", item.getBigDecimal("tax"));
            items.add(row);
        }
        request.put("items", items);

        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        JSONObject data = response.getData();
        // Success needs a returned bill number as well as the success flag; a successful reply
        // without a number is handled as a failure.
        if (!response.getSuccess() || data == null || StringUtils.isBlank(data.getString("redConfirmBillNo"))) {
            // The failed state is saved before returning, so the bill shows as upload failed even
            // though the caller only receives a response.
            redConfirm.set("uploadstatus", UPLOAD_FAIL);
            redConfirm.set("uploaddate", new Date());
            ImcSaveServiceHelper.save(redConfirm);
            LOG.info("红字确认单提交失败：" + response.getDescription());
            // Falls back to the generic error code when the bureau gives none.
            return ResponseVo.fail(StringUtils.defaultIfBlank(response.getErrcode(), ApiErrCodeEnum.ERROR.getCode()),
                    String.format(ResManager.loadKDString("红字确认单提交税局失败：%s", "RedConfirmBillHelper_0", "imc-sim-webapi",
                            new Object[0]), StringUtils.defaultString(response.getDescription())));
        }
        // The bureau's bill number is stored as number, which createWaitInvoice and
        // getInvoiceFromRedConfirm later match against the red invoice's infocode.
        redConfirm.set("number", data.getString("redConfirmBillNo"));
        redConfirm.set("govuuid", data.getString("govRedConfirmBillUuid"));
        redConfirm.set("confirmstatus", data.getString("redConfirmBillStatus"));
        redConfirm.set("uploadstatus", UPLOAD_SUCCESS);
        redConfirm.set("uploaddate", new Date());
        ImcSaveServiceHelper.save(redConfirm);
        LOG.info(String.format("红字确认单提交成功，编号:%s，状态:%s", redConfirm.getString("number"), redConfirm.getString("confirmstatus")));
        // null means success; callers stop only when the result is non-null.
        return null;
    }

    /**
     * 上传失败的确认单是否可以删除：税局查不到该确认单，或查到的已作废时可以删除
     */
    public static boolean isAllowDelFailRedComfrimBill(Object pkValue) {
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(pkValue, RED_CONFIRM);
        // A missing bill, or one with no bureau number, has nothing to check at the bureau and may
        // be deleted.
        if (redConfirm == null || StringUtils.isBlank(redConfirm.getString("number"))) {
            return true;
        }
        RedConfirmDetailRequest request = new RedConfirmDetailRequest();
        // Both the querying tax number and the seller tax number are the seller's.
        request.setNsrsbh(redConfirm.getString("salertaxno"));
        request.setXsfnsrsbh(redConfirm.getString("salertaxno"));
        request.setUuid(redConfirm.getString("govuuid"));
        request.setHzqrdbh(redConfirm.getString("number"));
        LqptResponse response = new LqptService().send(request);
        // Any failed or unexpected reply also allows deletion; only a reply with a status outside
        // the voided set blocks it.
        if (!response.success() || !(response.getData() instanceof RedConfirmDetailResponse)) {
            return true;
        }
        String status = ((RedConfirmDetailResponse) response.getData()).getHzqrxxztDm();
        return RedConfirmStatusEnum.voidedConfirmStatus.contains(status);
    }

    /**
     * 确认单生成的红字待开发票（按确认单编号），没有时返回null
     */
    public static DynamicObject getInvoiceFromRedConfirm(DynamicObject redConfirm) {
        String number = redConfirm.getString("number");
        // Without a bureau number there is no infocode to match, so nothing is loaded.
        if (StringUtils.isBlank(number)) {
            return null;
        }
        // Only id, orderno, issuestatus and infocode are loaded, which is enough to read issuing
        // state.
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,orderno,issuestatus,infocode",
                new QFilter("infocode", "=", number).toArray());
    }

    /**
     * 由红字确认单生成红字待开发票（未保存），机动车/二手车发票生成机动车红票
     */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirm) {
        String invoiceType = redConfirm.getString("invoicetype");
        // Vehicle and used-car types go to the vehicle entity, whose amounts are set on the
        // header; other types copy the bill's lines.
        boolean isVehicle = InvoiceUtils.isAllEVehicleInv(invoiceType) || InvoiceUtils.isUsedCarInvoice(invoiceType);
        String entity = isVehicle ? "sim_vatinvoice_vehicles" : "sim_vatinvoice";
        // 一张红字确认单只生成一张红票：再次提交时沿用已生成的红票
        DynamicObject existing = BusinessDataServiceHelper.loadSingle(entity, PropertieUtil.getAllPropertiesSplitByComma(entity),
                new QFilter("infocode", "=", redConfirm.getString("number")).toArray());
        // An existing invoice is returned as is, with no field refreshed from the bill.
        if (existing != null) {
            return existing;
        }
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject(entity);
        // The bill is copied first, so later copies and explicit sets overwrite its values.
        DynamicObjectUtil.copyDynamicObject(redConfirm, invoice, false, false, true);
        if (isVehicle) {
            DynamicObject blueVehicle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"),
                    new QFilter("invoiceno", "=", redConfirm.getString("originalinvoiceno")).toArray());
            if (blueVehicle != null) {
                // For vehicles, the blue invoice is copied over the bill's values; the amounts are
                // then set again from the bill below.
                DynamicObjectUtil.copyDynamicObject(blueVehicle, invoice, false, false, true);
                // 红票用自己的流水号，同纸票红冲：蓝票流水号加 _R
                if (StringUtils.isNotBlank(blueVehicle.getString("billno"))) {
                    invoice.set("billno", blueVehicle.getString("billno") + "_R");
                }
            }
            // These three sets restore the bill's negative amounts, which copying the blue vehicle
            // invoice may have replaced.
            invoice.set("invoiceamount", redConfirm.getBigDecimal("invoiceamount"));
            invoice.set("totaltax", redConfirm.getBigDecimal("totaltax"));
            invoice.set("totalamount", redConfirm.getBigDecimal("totalamount"));
        } else {
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            for (DynamicObject confirmItem : redConfirm.getDynamicObjectCollection("items")) {
                // Each bill line becomes a new invoice line numbered by position, so the third
                // line gets seq 3.
                DynamicObject item = items.addNew();
                DynamicObjectUtil.copyDynamicObject(confirmItem, item);
                item.set("seq", items.size());
            }
        }
        invoice.set("orgid", redConfirm.get("org"));
        invoice.set("invoicetype", invoiceType);
        invoice.set("infocode", redConfirm.getString("number"));
        invoice.set("originalinvoicecode", redConfirm.getString("originalinvoicecode"));
        invoice.set("originalinvoiceno", redConfirm.getString("originalinvoiceno"));
        invoice.set("originalissuetime", redConfirm.get("originalissuetime"));
        invoice.set("redreason", redConfirm.getString("redreason"));
        // Code, number and issue time are cleared because the red invoice has not been issued yet.
        invoice.set("invoicecode", "");
        invoice.set("invoiceno", "");
        invoice.set("issuetime", null);
        // The bill's order number is kept when present; otherwise a new UUID is used.
        invoice.set("orderno", StringUtils.defaultIfBlank(redConfirm.getString("orderno"), UUID.next()));
        // A billno set earlier (the vehicle _R form or one copied from the bill) is kept; only a
        // blank one becomes RC_ plus the bill number, e.g. RC_123 for bill 123.
        invoice.set("billno", StringUtils.defaultIfBlank(invoice.getString("billno"), "RC_" + redConfirm.getString("number")));
        invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
        invoice.set("invoicestatus", InvoiceStatus.NORMAL);
        invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        invoice.set("createtime", new Date());
        invoice.set("remark", String.format(ResManager.loadKDString("被红冲蓝字数电发票号码：%1$s 红字发票信息确认单编号：%2$s",
                "RedConfirmBillHelper_1", "imc-sim-webapi", new Object[0]), redConfirm.getString("originalinvoiceno"),
                redConfirm.getString("number")));
        return invoice;
    }

    /**
     * 用蓝票补齐确认单的购销双方信息
     */
    public static void setBuyerAndSalerInfo(DynamicObject redConfirm, DynamicObject blueInvoice) {
        for (String field : new String[] {"salername", "salertaxno", "saleraddr", "salerbank", "buyername", "buyertaxno",
            "buyeraddr", "buyerbank", "buyertype"}) {
            // A field is filled only when both entities have it and the bill's value is blank, so
            // non-blank values already on the bill are kept.
            if (DynamicObjectUtil.checkDynamicObjectHasField(blueInvoice, field)
                    && DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, field)
                    && StringUtils.isBlank(redConfirm.getString(field))) {
                redConfirm.set(field, blueInvoice.get(field));
            }
        }
    }

    /**
     * 蓝票全额红冲的红字确认单（未保存）
     *
     * @param number    确认单编号（提交税局前为空）
     * @param orderNo   流水号
     * @param redReason 红冲原因（确认单取值）
     */
    public static DynamicObject formatRedConfirm(String number, String orderNo, String redReason, DynamicObject blueInvoice,
            String account) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject(RED_CONFIRM);
        // The copy provides the lines the loop below negates; fields that must not carry over are
        // nulled next.
        DynamicObjectUtil.copyDynamicObject(blueInvoice, redConfirm);
        for (String field : CLEAR_FIELDS) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, field)) {
                redConfirm.set(field, null);
            }
        }
        // fillMain runs after the clearing, so it sets the number, order number and original
        // invoice fields afresh.
        fillMain(redConfirm, number, orderNo, redReason, blueInvoice, account);
        String blueType = blueInvoice.getString("invoicetype");
        // The type is converted to the fully digital type, the same conversion processer compares
        // against.
        redConfirm.set("invoicetype", InvoiceType.blueTypeToAllEType(blueType));
        redConfirm.set("specialtype", blueInvoice.getString("specialtype"));
        negate(redConfirm, NEGATE_HEADER);
        DynamicObjectCollection blueItems = blueInvoice.getDynamicObjectCollection("items");
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        // Lines are paired with blue lines by index, and originseq keeps the blue seq as copied.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            item.set("originseq", item.getInt("seq"));
            // 确认单明细关联所冲的蓝票明细
            item.set("originalinvoiceitemid", blueItems.get(i).getPkValue());
            // Example: a line with num 2, amount 100, tax 13 and taxamount 113 becomes -2, -100,
            // -13 and -113; unitprice stays positive.
            negate(item, NEGATE_ITEM);
        }
        // Called last, it fills only party fields the copy left blank.
        setBuyerAndSalerInfo(redConfirm, blueInvoice);
        return redConfirm;
    }

    /**
     * 机动车/二手车发票全额红冲的红字确认单（未保存），整票作为一行明细
     *
     * @param redReason 红冲原因（接口取值，转为确认单取值）
     */
    public static DynamicObject formatRedConfirmFromVehicle(String orderNo, String redReason, DynamicObject vehicleInvoice,
            String account) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject(RED_CONFIRM);
        // Unlike formatRedConfirm, the reason arrives as the interface bill code and is converted,
        // and nothing is copied wholesale; only fillMain fields, the parties and the amounts below
        // are set.
        fillMain(redConfirm, "", orderNo, RedConfirmBillRedReasonEnum.getCodeByBillCode(redReason), vehicleInvoice, account);
        redConfirm.set("invoicetype", vehicleInvoice.getString("invoicetype"));
        setBuyerAndSalerInfo(redConfirm, vehicleInvoice);
        // Null amounts count as zero. Example: amount 100000 and tax 13000 give invoiceamount
        // -100000, totaltax -13000 and totalamount -113000.
        BigDecimal amount = nvl(vehicleInvoice.getBigDecimal("invoiceamount"));
        BigDecimal tax = nvl(vehicleInvoice.getBigDecimal("totaltax"));
        redConfirm.set("invoiceamount", amount.negate());
        redConfirm.set("totaltax", tax.negate());
        redConfirm.set("totalamount", amount.add(tax).negate());
        // The single line mirrors the header: num -1 at a positive unit price equal to the net
        // amount, so num times unitprice equals the negative amount.
        DynamicObject item = redConfirm.getDynamicObjectCollection("items").addNew();
        item.set("seq", 1);
        item.set("originseq", 1);
        item.set("rowtype", "2");
        // The vehicle type serves as the goods name.
        item.set("goodsname", vehicleInvoice.getString("vehicletype"));
        item.set("num", BigDecimal.ONE.negate());
        item.set("unitprice", amount);
        item.set("amount", amount.negate());
        item.set("taxrate", vehicleInvoice.get("taxrate"));
        item.set("tax", tax.negate());
        item.set("taxamount", amount.add(tax).negate());
        return redConfirm;
    }

    /**
     * 查询红字确认单的请求（乐企）
     */
    public static RedConfirmDownloadHeadRequest formatLqRequest(RedConfirmQueryRequestDTO requestDTO, SaleInfo saleInfo) {
        RedConfirmDownloadHeadRequest request = new RedConfirmDownloadHeadRequest();
        request.setNsrsbh(saleInfo.getSaleTaxNo());
        // 录入方身份 0 销方（查销方税号），1 购方（查购方税号）
        if ("1".equals(requestDTO.getIdentity())) {
            request.setGmfnsrsbh(saleInfo.getSaleTaxNo());
        } else {
            request.setXsfnsrsbh(saleInfo.getSaleTaxNo());
        }
        // The identity is passed through as given; any value other than 1 queries by the seller
        // tax number above.
        request.setLrfsf(requestDTO.getIdentity());
        request.setLrrqq(requestDTO.getStartDate());
        request.setLrrqz(requestDTO.getEndDate());
        request.setHzfpxxqrdbh(requestDTO.getRedConfirmBillNo());
        // A page number or page size of zero or less falls back to page 1 and 10 rows.
        request.setPageNumber(requestDTO.getPage() <= 0 ? 1 : requestDTO.getPage());
        request.setPageSize(requestDTO.getPageSize() <= 0 ? 10 : requestDTO.getPageSize());
        return request;
    }

    /**
     * Throws MsgException on an unsuccessful reply; otherwise returns the reply data cast to the
     * head response type.
     */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        LqptResponse response = new LqptService().send(request);
        if (!response.success()) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("查询红字确认单失败：%s",
                    "RedConfirmBillHelper_2", "imc-sim-webapi", new Object[0]), response.getDescription()));
        }
        return (RedConfirmDownloadHeadResponse) response.getData();
    }

    /**
     * 查询单张红字确认单的明细，税局没有时返回null
     */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        LqptResponse response = new LqptService().send(request);
        if (!response.success()) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("查询红字确认单明细失败：%s",
                    "RedConfirmBillHelper_3", "imc-sim-webapi", new Object[0]), response.getDescription()));
        }
        return (RedConfirmDetailResponse) response.getData();
    }

    /**
     * 乐企红字确认单明细转为下载结果
     */
    public static AllEleRedConfirmDownLoadResponseDTO parseDownloadResponse(RedConfirmDetailResponse detail) {
        AllEleRedConfirmDownLoadResponseDTO dto = new AllEleRedConfirmDownLoadResponseDTO();
        // Each header and line field is copied as is, with no conversion.
        dto.setGovRedConfirmBillUuid(detail.getUuid());
        dto.setRedConfirmBillNo(detail.getHzfpxxqrdbh());
        dto.setRedConfirmBillStatus(detail.getHzqrxxztDm());
        dto.setRedConfirmEnterDate(detail.getLrrq());
        dto.setRedReason(detail.getChyyDm());
        dto.setEnterIdentity(detail.getLrfsf());
        dto.setSalerTaxNo(detail.getXsfnsrsbh());
        dto.setSalerName(detail.getXsfmc());
        dto.setBuyerTaxNo(detail.getGmfnsrsbh());
        dto.setBuyerName(detail.getGmfmc());
        dto.setBlueInvoiceType(detail.getLzfppzDm());
        dto.setBlueInvoiceCode(detail.getLzfpdm());
        dto.setBlueInvoiceNo(detail.getLzfphm());
        dto.setBlueInvoiceDate(detail.getLzkprq());
        dto.setBlueInvoiceAmount(detail.getLzhjje());
        dto.setBlueTaxAmount(detail.getLzhjse());
        dto.setRedInvoiceAmount(detail.getHzcxje());
        dto.setRedTaxAmount(detail.getHzcxse());
        dto.setRedInvoiceNo(detail.getHzfphm());
        dto.setRedInvoiceDate(detail.getHzkprq());
        List<AllEleRedConfirmDownLoadItemDTO> items = new ArrayList<>(4);
        // A detail without lines yields an empty list rather than null.
        if (detail.getHzqrdmxList() != null) {
            for (RedConfirmDetailItem detailItem : detail.getHzqrdmxList()) {
                AllEleRedConfirmDownLoadItemDTO item = new AllEleRedConfirmDownLoadItemDTO();
                item.setIndex(detailItem.getXh());
                item.setBlueInvoiceItemIndex(detailItem.getLzmxxh());
                item.setGoodsCode(detailItem.getSphfwssflhbbm());
                item.setGoodsName(detailItem.getHwhyslwfwmc());
                item.setSpecModel(detailItem.getGgxh());
                item.setUnit(detailItem.getDw());
                item.setNum(detailItem.getFpspsl());
                item.setUnitPrice(detailItem.getFpspdj());
                item.setDetailAmount(detailItem.getJe());
                item.setTaxRate(detailItem.getSl());
                item.setTaxAmount(detailItem.getSe());
                items.add(item);
            }
        }
        dto.setItems(items);
        return dto;
    }

    /**
     * 下载的红字确认单保存到发票云：按确认单编号更新已有的，没有的新增
     */
    public void download(AllEleRedConfirmDownLoadRequestDTO request, List<AllEleRedConfirmDownLoadResponseDTO> list) {
        // All bills are saved together at the end, so nothing is written if building any of them
        // throws.
        List<DynamicObject> saves = new ArrayList<>(list.size());
        for (AllEleRedConfirmDownLoadResponseDTO dto : list) {
            // Entries without a bill number are skipped because the number is the only key for
            // matching stored bills.
            if (dto == null || StringUtils.isBlank(dto.getRedConfirmBillNo())) {
                continue;
            }
            // Matching is by number alone, not by organization, so a stored bill of any
            // organization is updated.
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(RED_CONFIRM,
                    PropertieUtil.getAllPropertiesSplitByComma(RED_CONFIRM, true),
                    new QFilter("number", "=", dto.getRedConfirmBillNo()).toArray());
            if (redConfirm == null) {
                // New bills get the download source, a fresh order number and the request
                // organization in all three organization fields; existing bills keep theirs.
                redConfirm = BusinessDataServiceHelper.newDynamicObject(RED_CONFIRM);
                redConfirm.set("number", dto.getRedConfirmBillNo());
                redConfirm.set("orderno", UUID.next());
                redConfirm.set("source", SOURCE_DOWNLOAD);
                redConfirm.set("status", BillHelper.getBillStatusByTableName(RED_CONFIRM, SOURCE_DOWNLOAD));
                redConfirm.set("enable", "1");
                redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
                redConfirm.set("org", request.getOrgId());
                redConfirm.set("useorg", request.getOrgId());
                redConfirm.set("createorg", request.getOrgId());
            }
            redConfirm.set("govuuid", dto.getGovRedConfirmBillUuid());
            redConfirm.set("confirmstatus", dto.getRedConfirmBillStatus());
            redConfirm.set("enteridentity", dto.getEnterIdentity());
            // Downloaded bills are marked as uploaded; the upload date becomes the bureau entry
            // date when one is given.
            redConfirm.set("uploadstatus", UPLOAD_SUCCESS);
            if (StringUtils.isNotBlank(dto.getRedConfirmEnterDate())) {
                redConfirm.set("uploaddate", DateUtils.stringToDate(dto.getRedConfirmEnterDate()));
            }
            // The reason is accepted in either code form; an unknown reason leaves the stored one
            // unchanged.
            String reasonCode = reasonCodeOf(dto.getRedReason());
            if (reasonCode != null) {
                redConfirm.set("redreason", reasonCode);
            }
            redConfirm.set("salertaxno", dto.getSalerTaxNo());
            redConfirm.set("salername", dto.getSalerName());
            redConfirm.set("buyertaxno", dto.getBuyerTaxNo());
            redConfirm.set("buyername", dto.getBuyerName());
            // A missing blue code is stored as an empty string, not null.
            redConfirm.set("originalinvoicecode", StringUtils.defaultString(dto.getBlueInvoiceCode()));
            redConfirm.set("originalinvoiceno", dto.getBlueInvoiceNo());
            if (StringUtils.isNotBlank(dto.getBlueInvoiceDate())) {
                redConfirm.set("originalissuetime", DateUtils.stringToDate(dto.getBlueInvoiceDate()));
            }
            redConfirm.set("originalinvoicetype", InvoiceSyncControl.transInvoiceType(dto.getBlueInvoiceType()));
            // Amounts are stored as received, without negation, and totalamount is their sum with
            // null counted as zero; e.g. -100 and -13 give -113.
            BigDecimal amount = nvl(dto.getRedInvoiceAmount());
            BigDecimal tax = nvl(dto.getRedTaxAmount());
            redConfirm.set("invoiceamount", amount);
            redConfirm.set("totaltax", tax);
            redConfirm.set("totalamount", amount.add(tax));
            // A red invoice number marks the bill issued; without one the issue status is left as
            // it was.
            if (StringUtils.isNotBlank(dto.getRedInvoiceNo())) {
                redConfirm.set("invoiceno", dto.getRedInvoiceNo());
                redConfirm.set("issuestatus", IssueStatusEnum.ok.getCode());
            }
            // When no lines are sent, the stored lines are left untouched.
            if (dto.getItems() != null) {
                DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                // 已有确认单的明细按蓝票行序号保留与蓝票明细的关联及行性质
                Map<Integer, DynamicObject> storedItems = new HashMap<>(items.size());
                for (DynamicObject stored : items) {
                    // If stored lines repeat an originseq, only the last one is kept for matching.
                    storedItems.put(stored.getInt("originseq"), stored);
                }
                // Stored lines are rebuilt from the download, and only the two fields carried over
                // below survive from them.
                items.clear();
                for (AllEleRedConfirmDownLoadItemDTO itemDTO : dto.getItems()) {
                    DynamicObject item = items.addNew();
                    item.set("seq", items.size());
                    // A blank or non-numeric blue line index becomes 0, which then matches a
                    // stored line with originseq 0 if there is one.
                    item.set("originseq", parseInt(itemDTO.getBlueInvoiceItemIndex()));
                    DynamicObject stored = storedItems.get(item.getInt("originseq"));
                    if (stored != null) {
                        item.set("originalinvoiceitemid", stored.get("originalinvoiceitemid"));
                        item.set("rowtype", stored.getString("rowtype"));
                    }
                    item.set("goodscode", itemDTO.getGoodsCode());
                    item.set("goodsname", itemDTO.getGoodsName());
                    item.set("specification", itemDTO.getSpecModel());
                    item.set("unit", itemDTO.getUnit());
                    item.set("num", itemDTO.getNum());
                    item.set("unitprice", itemDTO.getUnitPrice());
                    item.set("amount", itemDTO.getDetailAmount());
                    item.set("taxrate", itemDTO.getTaxRate());
                    item.set("tax", itemDTO.getTaxAmount());
                    // Line taxamount is computed here, with nulls counting as zero, rather than
                    // taken from the reply.
                    item.set("taxamount", nvl(itemDTO.getDetailAmount()).add(nvl(itemDTO.getTaxAmount())));
                }
            }
            saves.add(redConfirm);
        }
        // An empty batch makes no save call.
        if (!saves.isEmpty()) {
            ImcSaveServiceHelper.save(saves);
        }
        LOG.info("download, 保存红字确认单:" + saves.size());
    }

    private static void fillMain(DynamicObject redConfirm, String number, String orderNo, String redReason, DynamicObject blueInvoice,
            String account) {
        // Header setup shared by both bill builders: all three organization fields come from the
        // blue invoice's orgid, and the bill starts unissued and not uploaded.
        Object org = blueInvoice.get("orgid");
        redConfirm.set("number", number);
        redConfirm.set("orderno", orderNo);
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("source", SOURCE_OPENAPI);
        redConfirm.set("status", BillHelper.getBillStatusByTableName(RED_CONFIRM, SOURCE_OPENAPI));
        redConfirm.set("enable", "1");
        // Needs a request context, because the creator is the current user.
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        redConfirm.set("uploadstatus", UPLOAD_NONE);
        // invoiceno holds the red invoice number and stays empty until issuing; the blue number
        // goes to originalinvoiceno.
        redConfirm.set("invoiceno", "");
        redConfirm.set("originalinvoicecode", blueInvoice.getString("invoicecode"));
        redConfirm.set("originalinvoiceno", blueInvoice.getString("invoiceno"));
        redConfirm.set("originalissuetime", blueInvoice.get("issuetime"));
        redConfirm.set("originalinvoicetype", blueInvoice.getString("invoicetype"));
        redConfirm.set("systemsource", blueInvoice.getString("systemsource"));
        redConfirm.set("redreason", redReason);
        redConfirm.set("account", account);
        // Special type 02 makes the buyer the applicant with enter identity 1, which getApplyTaxNo
        // turns into submitting under the buyer's tax number; every other case enters as the
        // seller.
        if (DynamicObjectUtil.checkDynamicObjectHasField(blueInvoice, "specialtype") && "02".equals(blueInvoice.getString("specialtype"))) {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.BUYERNODEDUCTED.getCode());
            redConfirm.set("enteridentity", "1");
        } else {
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("enteridentity", "0");
        }
    }

    /**
     * 提交税局使用的税号：销方录入用销方税号，购方录入（及收购票）用购方税号
     */
    private static String getApplyTaxNo(DynamicObject redConfirm) {
        boolean buyerEnter = "1".equals(redConfirm.getString("enteridentity")) || "02".equals(redConfirm.getString("specialtype"));
        return buyerEnter ? redConfirm.getString("buyertaxno") : redConfirm.getString("salertaxno");
    }

    /**
     * Accepts either the bill code or the internal code and returns the internal code, or null
     * when nothing matches.
     */
    private static String reasonCodeOf(String channelReason) {
        for (RedConfirmBillRedReasonEnum reason : RedConfirmBillRedReasonEnum.values()) {
            if (reason.getBillCode().equals(channelReason) || reason.getCode().equals(channelReason)) {
                return reason.getCode();
            }
        }
        return null;
    }

    /**
     * Skips fields the entity lacks and null values, so a missing amount stays null rather than
     * becoming zero.
     */
    private static void negate(DynamicObject object, String[] fields) {
        for (String field : fields) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(object, field)) {
                BigDecimal value = object.getBigDecimal(field);
                if (value != null) {
                    object.set(field, value.negate());
                }
            }
        }
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Blank or non-numeric text gives 0, and surrounding spaces are trimmed, so " 3 " gives 3.
     */
    private static int parseInt(String value) {
        try {
            return StringUtils.isBlank(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
