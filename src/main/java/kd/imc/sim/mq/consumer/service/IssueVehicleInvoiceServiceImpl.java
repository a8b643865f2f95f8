package kd.imc.sim.mq.consumer.service;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DateUtils;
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

    public static VehicleInvoiceIssueResponseDTO issueAllVehicleInvoice(DynamicObject invoice) {
        String taxNo = invoice.getString("salertaxno");
        JSONObject request = new JSONObject();
        request.put("request_path", AllEleInterfaceTypeEnum.VEHICLE_INVOICE_ISSUE.getRequestPath());
        for (String field : REQUEST_FIELDS) {
            if (invoice.getDataEntityType().getProperties().get(field) != null) {
                Object value = invoice.get(field);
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
        if (response == null || !response.getSuccess() || data == null || StringUtils.isBlank(data.getString("invoiceNo"))) {
            LOG.info("机动车发票开具未成功:" + (response == null ? null : response.getDescription()));
            responseDTO.setErrorCode(response == null || StringUtils.isBlank(response.getErrcode())
                    ? ErrorType.FAIL.getCode() : response.getErrcode());
            return responseDTO;
        }
        invoice.set("invoicecode", StringUtils.trimToEmpty(data.getString("invoiceCode")));
        invoice.set("invoiceno", data.getString("invoiceNo"));
        String issueTime = data.getString("issueTime");
        invoice.set("issuetime", StringUtils.isBlank(issueTime) ? new Date() : DateUtils.stringToDate(issueTime));
        responseDTO.setErrorCode(ErrorType.SUCCESS.getCode());
        LOG.info(String.format("机动车发票开具成功，流水号:%s，号码:%s", invoice.getString("orderno"), invoice.getString("invoiceno")));
        return responseDTO;
    }
}
