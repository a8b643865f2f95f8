/*
 * Issues a vehicle invoice and, on success, writes the assigned invoice code, number and issue
 * time back onto the passed invoice object. The outcome is reported only as an error code in the
 * returned DTO. issueAllVehicleInvoice routes by invoice type: types InvoiceUtils recognises as
 * all-electronic vehicle or used-car invoices go to the issuing channel through
 * AllEleServiceHelper, and all others go to the device named by jqbh through issueOnDevice. On
 * both paths an exception gives EXCEPTION, an unsuccessful answer gives FAIL or the answer's own
 * code, and the invoice is left unchanged.
 */
package kd.imc.sim.mq.consumer.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;

import org.apache.commons.lang3.StringUtils;

/**
 * 机动车（二手车）发票经开票通道开具，成功时把发票代码、号码、开票日期写到发票上（保存由调用方处理）
 */
public class IssueVehicleInvoiceServiceImpl {

    private static final Log LOG = LogFactory.getLog(IssueVehicleInvoiceServiceImpl.class);

    /** 随开具请求发送的发票字段 */
    private static final String[] REQUEST_FIELDS = {"billno", "orderno", "invoicetype", "salertaxno", "salername",
        "saleraddress", "buyername", "buyertaxno", "buyercardno", "buyerproperty", "invoiceamount", "totaltax", "totalamount",
        "taxrate", "vehicletype", "brandmodel", "origin", "certificateno", "importcertificateno", "inspectionno", "engineno",
        "vehicleno", "tonnage", "limitedpeople", "drawer", "remark", "account", "jqbh"};

    /**
     * The returned DTO carries SUCCESS, EXCEPTION, FAIL or a code taken from the answer; callers
     * must check it before relying on the new invoice number.
     */
    public static VehicleInvoiceIssueResponseDTO issueAllVehicleInvoice(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        if (!InvoiceUtils.isAllEVehicleInv(invoiceType) && !InvoiceUtils.isUsedCarInvoice(invoiceType)) {
            return issueOnDevice(invoice);
        }
        // 二手车发票的销方是二手车卖方，经开票方（issuetaxno）的通道开具
        String taxNo = StringUtils.defaultIfBlank(invoice.getString("issuetaxno"), invoice.getString("salertaxno"));
        // The request carries the channel's request path plus each REQUEST_FIELDS value that the
        // invoice's entity type declares; fields the type lacks are left out rather than sent as
        // null.
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.VEHICLE_INVOICE_ISSUE.getRequestPath());
        for (String field : REQUEST_FIELDS) {
            if (invoice.getDataEntityType().getProperties().get(field) != null) {
                Object value = invoice.get(field);
                // BigDecimal values are sent as plain strings, so an amount held as 1E+2 goes out
                // as "100" rather than in exponent form.
                request.put(field, value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
            }
        }
        VehicleInvoiceIssueResponseDTO responseDTO = new VehicleInvoiceIssueResponseDTO();
        AllEleResponseDTO<JSONObject> response;
        try {
            response = AllEleServiceHelper.doPost(taxNo, request, JSONObject.class);
        } catch (Exception e) {
            LOG.error("机动车发票开具请求异常", e);
            responseDTO.setErrorCode(ErrorType.EXCEPTION.getCode());
            return responseDTO;
        }
        JSONObject data = response == null ? null : response.getData();
        // Success needs all three: a success flag, a data object and a non-blank invoiceNo.
        if (response == null || !response.getSuccess() || data == null || StringUtils.isBlank(data.getString("invoiceNo"))) {
            LOG.info("机动车发票开具未成功:" + (response == null ? null : response.getDescription()));
            // The answer's own errcode is kept only when the answer reported failure with a
            // non-blank code. A null answer, a success flag without usable data, or a blank code
            // become FAIL. For example, success false with errcode E1 gives E1, while success true
            // without invoiceNo gives FAIL.
            responseDTO.setErrorCode(response == null || response.getSuccess() || StringUtils.isBlank(response.getErrcode())
                    ? ErrorType.FAIL.getCode() : response.getErrcode());
            return responseDTO;
        }
        // A missing invoice code is stored as an empty string, not null.
        invoice.set("invoicecode", StringUtils.trimToEmpty(data.getString("invoiceCode")));
        invoice.set("invoiceno", data.getString("invoiceNo"));
        String issueTime = data.getString("issueTime");
        // The issue time falls back to the current time when the channel sends none.
        invoice.set("issuetime", StringUtils.isBlank(issueTime) ? new Date() : DateUtils.stringToDate(issueTime));
        responseDTO.setErrorCode(ErrorType.SUCCESS.getCode());
        LOG.info(String.format("机动车发票开具成功，流水号:%s，号码:%s", invoice.getString("orderno"), invoice.getString("invoiceno")));
        return responseDTO;
    }

    /**
     * 税控纸质机动车发票在开票设备（jqbh）上开具（czlx 2，蓝票 kplx 0），设备分配发票代码、号码、开票日期和校验码
     */
    private static VehicleInvoiceIssueResponseDTO issueOnDevice(DynamicObject invoice) {
        // The invoice data for the device: the type code, the order number as serial number,
        // seller and buyer names and tax numbers, the three amounts and the tax rate.
        JSONObject sjd = new JSONObject();
        sjd.put("kpzl", InvoiceType.getTypeCodeHx(invoice.getString("invoicetype")));
        sjd.put("kplx", "0");
        sjd.put("fplsh", invoice.getString("orderno"));
        sjd.put("xhfmc", invoice.getString("salername"));
        sjd.put("xhfsbh", invoice.getString("salertaxno"));
        sjd.put("ghfmc", invoice.getString("buyername"));
        sjd.put("ghfsbh", invoice.getString("buyertaxno"));
        sjd.put("jshj", invoice.getBigDecimal("totalamount"));
        sjd.put("hjje", invoice.getBigDecimal("invoiceamount"));
        sjd.put("hjse", invoice.getBigDecimal("totaltax"));
        sjd.put("sl", invoice.getString("taxrate"));
        JSONObject request = new JSONObject();
        request.put("czlx", "2");
        request.put("sjd", sjd);
        VehicleInvoiceIssueResponseDTO responseDTO = new VehicleInvoiceIssueResponseDTO();
        JSONObject response;
        try {
            // The device address lookup for jqbh is inside the try as well, so a failed lookup
            // also yields EXCEPTION.
            response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(invoice.getString("jqbh")), request.toJSONString());
        } catch (Exception e) {
            LOG.error("机动车发票设备开具请求异常", e);
            responseDTO.setErrorCode(ErrorType.EXCEPTION.getCode());
            return responseDTO;
        }
        JSONObject data = response == null ? null : response.getJSONObject("sjd");
        // Both an sjd block and a success errcode are required before anything is written to the
        // invoice.
        if (data == null || !ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            LOG.info("机动车发票设备开具未成功:" + (response == null ? null : response.getString("description")));
            // The device errcode is passed on unless it is blank or equals SUCCESS (success
            // without sjd); both of those become FAIL, and so does a null answer.
            responseDTO.setErrorCode(response == null || StringUtils.isBlank(response.getString("errcode"))
                    || ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))
                    ? ErrorType.FAIL.getCode() : response.getString("errcode"));
            return responseDTO;
        }
        invoice.set("invoicecode", data.getString("fpdm"));
        invoice.set("invoiceno", data.getString("fphm"));
        invoice.set("issuetime", DateUtils.stringToDate(data.getString("kprq")));
        invoice.set("checkcode", data.getString("jym"));
        responseDTO.setErrorCode(ErrorType.SUCCESS.getCode());
        return responseDTO;
    }
}
