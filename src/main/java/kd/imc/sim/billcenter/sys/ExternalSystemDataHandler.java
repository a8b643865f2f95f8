package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.bdm.common.util.SendMsg2Erp;
import kd.imc.sim.billcenter.BillCenterInvoiceLogService;
import kd.imc.sim.common.constant.BillCenterLogEnum;
import kd.imc.sim.common.model.billcenter.BillErrorVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心与前置业务系统的交互：拉取订单数据、获取小票二维码、回传开票结果与状态
 */
public class ExternalSystemDataHandler {

    private static final Log LOG = LogFactory.getLog(ExternalSystemDataHandler.class);

    /** 拉取订单 */
    private static final String MSG_GET_BILLS = "GET.BILLS";

    /** 获取小票二维码 */
    private static final String MSG_GET_QRCODE = "GET.QRCODE";

    /** 开票结果回传 */
    private static final String MSG_INVOICE_STATUS = "INVOICE.STATUS";

    /** 结果状态（手工）回传 */
    private static final String MSG_CALLBACK_STATUS = "CALLBACK.STATUS";

    /**
     * 扫码端的查询参数转为拉单请求：systemCode 取 sysSource，其余参数原样作为 paramContent
     */
    public static JSONObject createRequestParam(JSONObject param) {
        JSONObject requestParam = new JSONObject();
        requestParam.put("systemCode", param.getString("sysSource"));
        requestParam.put("paramContent", param);
        return requestParam;
    }

    /**
     * 按 systemCode 和 paramContent 从前置系统拉取订单；失败时返回一个带错误信息的 BillErrorVo
     */
    public static List<BillVo> getExternalSystemData(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        JSONObject paramContent = paramObject.getJSONObject("paramContent");
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_GET_BILLS,
                paramContent == null ? new JSONObject() : paramContent);
        List<BillVo> bills = new ArrayList<>(8);
        if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
            BillErrorVo errorVo = new BillErrorVo();
            errorVo.setFailNum(1);
            errorVo.setErrorMsg(String.format(ResManager.loadKDString("前置系统%1$s拉取订单失败：%2$s",
                    "ExternalSystemDataHandler_0", "imc-sim-webapi", new Object[0]), systemCode, response.getMessage()));
            bills.add(errorVo);
            return bills;
        }
        if (StringUtils.isNotEmpty(response.getData())) {
            JSONArray array = JSON.parseArray(response.getData());
            for (int i = 0; i < array.size(); i++) {
                BillVo billVo = array.getJSONObject(i).toJavaObject(BillVo.class);
                billVo.setSystemSource(systemCode);
                bills.add(billVo);
            }
        }
        LOG.info(String.format("getExternalSystemData, systemCode:%s, size:%s", systemCode, bills.size()));
        return bills;
    }

    /**
     * 向前置系统获取订单的小票二维码内容，失败抛出 KDBizException
     */
    public String dealGetQrCodeMethod(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_GET_QRCODE, paramObject);
        if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode()) || StringUtils.isEmpty(response.getData())) {
            throw new KDBizException(String.format(ResManager.loadKDString("获取订单%1$s的小票码失败：%2$s",
                    "ExternalSystemDataHandler_1", "imc-sim-webapi", new Object[0]),
                    paramObject.getString("billNo"), response.getMessage()));
        }
        return JSON.parseObject(response.getData()).getString("qrCode");
    }

    /**
     * 手工把日志中的请求参数再次回传给前置系统，失败抛出 KDBizException
     */
    public static void dealPushCallBackStatusToFrontSystem(JSONObject paramObject) {
        String systemCode = paramObject.getString("systemCode");
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_CALLBACK_STATUS, paramObject);
        new BillCenterInvoiceLogService().dealSaveInterfaceLogDataByType(systemCode, paramObject.getString("opType"),
                paramObject.getString("billNo"), paramObject.getString("innerParam"), JSON.toJSONString(response));
        if (!ApiErrCodeEnum.OK.getCode().equals(response.getCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("回传订单%1$s的状态失败：%2$s",
                    "ExternalSystemDataHandler_2", "imc-sim-webapi", new Object[0]),
                    paramObject.getString("billNo"), response.getMessage()));
        }
    }

    /**
     * 把发票的开具（回填）结果回传给发票来源的前置系统，并记一条结果回传日志
     */
    public void dealUpdateOpenInvoiceStatus(DynamicObject invoice, InvoiceVo invoiceVo) {
        String systemCode = invoice.getString("systemsource");
        String innerParam = JSON.toJSONString(invoiceVo);
        CallbackResponseVo response = SendMsg2Erp.callBackMsg(systemCode, MSG_INVOICE_STATUS, invoiceVo);
        new BillCenterInvoiceLogService().dealSaveInterfaceLogDataByType(systemCode,
                BillCenterLogEnum.PROCESS_RESULT_OP_TYPE.getBillStatus(), invoiceVo.getBillNo(), innerParam,
                JSON.toJSONString(response));
        LOG.info(String.format("dealUpdateOpenInvoiceStatus, systemCode:%s, billNo:%s, code:%s", systemCode,
                invoiceVo.getBillNo(), response.getCode()));
    }
}
