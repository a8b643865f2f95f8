/*
 * Red-flushes a vehicle invoice on an open API request. After the inherited checks load the blue
 * invoice, a voided invoice is refused. An invoice with status "3" is answered with the invoice
 * stored under its originalinvoicecode and originalinvoiceno, when that invoice exists. Paper
 * vehicle invoices are then reversed directly through the issuing service and the batch
 * controller's response handling. Every other type needs a red confirmation bill: a waiting
 * invoice is built from the bill, saved and queued for issuing. Any exception along the way is
 * turned into a response by handlerException.
 */
package kd.imc.sim.formplugin.openapi.service.impl.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.impl.AbstractVehicleInvoiceServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.vehicle.control.VehicleInvoiceBatchRedController;

/**
 * @description：机动车红冲接口
 */
public class VehicleInvoiceRedServiceImpl extends AbstractVehicleInvoiceServiceImpl {

    @Override
    public ApiResult processer(RequestVo requestVo) {

        // Failures thrown by checkVehicleInvoice and by every later step end in handlerException,
        // so this method always returns a response rather than throwing.
        try {
            // 基本校验
            DynamicObject vehicle = checkVehicleInvoice(requestVo);

            String invoiceStatus = vehicle.getString("invoicestatus");
            // Status "2" is treated as voided, and a voided invoice cannot be reversed.
            if ("2".equals(invoiceStatus)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("该发票已作废，无法红冲", "VehicleInvoiceRedServiceImpl_0", "imc-sim-webapi", new Object[0]));
            }

            // For status "3" the invoice named by the original code and number fields is looked
            // up; if found it is returned as a success without issuing anything new, and if not
            // found processing continues to a normal red flush.
            if ("3".equals(invoiceStatus)) {
                String invoiceCode = vehicle.getString("originalinvoicecode");
                String invoiceNo = vehicle.getString("originalinvoiceno");
                DynamicObject redInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles"), InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
                if (redInvoice != null) {
                    return ResponseVo.success(ResManager.loadKDString("红冲成功", "VehicleInvoiceRedServiceImpl_1", "imc-sim-webapi", new Object[0]), SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(redInvoice)));
                }
            }

            // The invoice type picks the path: paper vehicle invoices go through the device path,
            // and all other types go through a red confirmation bill.
            if (InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode().equals(vehicle.getString("invoicetype"))) {
                return redPaperVehicleInvoice(vehicle);
            }
            // The raw request data is parsed a second time only to read the optional infoCode,
            // which names a specific red confirmation bill.
            String infoCode = JSONObject.parseObject(requestVo.getData()).getString("infoCode");
            return redAllEVehicleInvoice(vehicle, infoCode);

        } catch (Exception e) {
            return handlerException(e);
        }

    }

    private ApiResult redPaperVehicleInvoice(DynamicObject vehicle) {

        // The device number and seller tax number together decide whether the device is disabled;
        // a disabled device stops the red flush and its number is shown in the message.
        String jqbh = vehicle.getString("jqbh");
        String sellerTaxNo = vehicle.getString("salertaxno");
        if (EquipmentHelper.isDisableJQBH(sellerTaxNo, jqbh)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("设备号%s已被禁用，不能红冲", "VehicleInvoiceRedServiceImpl_2", "imc-sim-webapi", new Object[0]), jqbh));
        }
        // 红冲机动车
        JSONObject response = IssueInvoiceService.doRedVehicleInvoice(vehicle);
        // handleRespData adds any problems to errorMsg and returns the red invoice it built from
        // the response; only the first message reaches the caller.
        List<String> errorMsg = new ArrayList<>();
        DynamicObject redInvoice = VehicleInvoiceBatchRedController.handleRespData(errorMsg, vehicle, response);

        if (!CollectionUtils.isEmpty(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg.get(0));
        }

        // On success the data is the new red invoice, converted with the same bean mapping used by
        // the query service.
        return ResponseVo.success(ResManager.loadKDString("红冲成功", "VehicleInvoiceRedServiceImpl_1", "imc-sim-webapi", new Object[0])
                , SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(redInvoice)));
    }

    private ApiResult redAllEVehicleInvoice(DynamicObject vehicle, String infoCode) {

        // 查询红字确认单
        QFilter qFilter = new QFilter("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(vehicle.get("orgid")));
        // Bills are searched only within the blue invoice's organisation. An infoCode matches the
        // bill number directly; without one, the bill is matched through its original invoice code
        // and number.
        if (!StringUtils.isEmpty(infoCode)) {
            qFilter.and("number", "=", infoCode);
        } else {
            qFilter.and("originalinvoicecode", "=", vehicle.getString("invoicecode"));
            qFilter.and("originalinvoiceno", "=", vehicle.getString("invoiceno"));
        }
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), qFilter.toArray());
        if (null == redConfirm) {
            // The error message names whichever key was used in the search: the infoCode, or else
            // the blue invoice number.
            if (!StringUtils.isEmpty(infoCode)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("未找到红字确认单%s，请先将红字确认单下载到发票云。", "VehicleInvoiceRedServiceImpl_3", "imc-sim-webapi", new Object[0]), infoCode));
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("未找到蓝票%s关联的红字确认单，请先将红字确认单下载到发票云。", "VehicleInvoiceRedServiceImpl_4", "imc-sim-webapi", new Object[0]), vehicle.getString("invoiceno")));
        }

        String confirmStatus = redConfirm.getString("confirmstatus");
        // An empty confirmation status means the bill has not been entered yet.
        if (StringUtils.isEmpty(confirmStatus)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("红字确认单未录入，请先录入红字确认单。", "VehicleInvoiceRedServiceImpl_5", "imc-sim-webapi", new Object[0])));
        }

        // Only statuses that isQuickRedByNumber accepts may proceed; for the rest ApiRedService
        // builds the failure response from the bill.
        if (!RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus)) {
            return ApiRedService.createReturnFail(redConfirm);
        }

        // The waiting invoice is saved first and then submitted to the message queue as a
        // one-element array.
        DynamicObject waitInvoice = RedConfirmBillHelper.createWaitInvoice(redConfirm);
        ImcSaveServiceHelper.save(waitInvoice);
        // 提交
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{waitInvoice});

        // Success is reported once the waiting invoice is queued, and the data describes that
        // waiting invoice rather than a finished red invoice.
        return ResponseVo.success(ResManager.loadKDString("红冲成功", "VehicleInvoiceRedServiceImpl_1", "imc-sim-webapi", new Object[0]),
                SerializationUtils.toJsonString(VehicleInvoiceQueryServiceImpl.vehicleInvoiceObj2Bean(waitInvoice)));
    }

}
