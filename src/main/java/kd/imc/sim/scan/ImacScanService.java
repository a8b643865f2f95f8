/*
 * Builds a single IMAC request of message type createWeChatUrl that holds one JSON entry per bill,
 * sends it to the IMAC web service path, and returns the response. Each entry needs a QR key taken
 * from a bdm_scaninvoice_setting row, filtered by the caller's business system code.
 * All-electronic invoice types find that row by seller tax number and invoice type. Other bills
 * find it by their device number jqbh. If any bill has no matching setting or no device, a
 * MsgException is thrown and nothing is sent for the whole batch.
 */
package kd.imc.sim.scan;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.message.send.SendMsg2Imac;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MD5;
import kd.imc.sim.common.vo.openapi.RequestVo;

public class ImacScanService {
    private static final String IMAC_API_CREATE_WECHAT_URL = "createWeChatUrl";

    public static MsgResponse getWeChatScanUrl(DynamicObject[] dynamicBills, RequestVo requestVo) {
        MsgRequest request = new MsgRequest();
        request.setIdentifytype("imacSciiFromImc");
        request.setMsgType(IMAC_API_CREATE_WECHAT_URL);

        String businessSystemCode = requestVo.getBusinessSystemCode();
        ArrayList<JSONObject> requestJsonArray = new ArrayList<>();
        for (DynamicObject billDO : dynamicBills) {
            JSONObject requestJson = new JSONObject();
            requestJson.put("version", requestVo.getVersion());
            requestJson.put("billNo", billDO.get("billno"));
            // Account and tenant come from the current request context, so every entry in one call
            // carries the same values.
            requestJson.put("accountId", RequestContext.get().getAccountId());
            requestJson.put("tenantId", RequestContext.get().getTenantId());
            requestJson.put("systemCode", businessSystemCode);
            requestJson.put("billSource", billDO.get("billsource"));
            DynamicObject qrKeyDO;
            if (InvoiceUtils.isAllEInvoice(billDO.getString("invoicetype"))) {
                // The like filter wraps the bill's type in %, so a setting matches when its
                // invoicetype text contains that type code anywhere.
                QFilter qFilter = new QFilter("eqinfotaxno", "=", billDO.getString("salertaxno")).and("invoicetype", "like", '%' + billDO.getString("invoicetype") + '%');
                qFilter.and("systemcode", "=", businessSystemCode);
                qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", "number", qFilter.toArray());
                if (qrKeyDO == null) {
                    throw new MsgException(String.format(ResManager.loadKDString("税号[%s]还未配置动态二维码配置", "ImacScanService_0", "imc-sim-webapi", new Object[0]), billDO.getString("salertaxno")));
                }
            } else if (StringUtils.isEmpty(billDO.getString("jqbh"))) {
                throw new MsgException(ResManager.loadKDString("扫码开票，设备不存在，需要指定开票设备", "ImacScanService_1", "imc-sim-webapi", new Object[0]));
            } else {
                QFilter qFilter = new QFilter("eqinfono", "=", billDO.getString("jqbh"));
                qFilter.and("systemcode", "=", businessSystemCode);
                qrKeyDO = BusinessDataServiceHelper.loadSingle("bdm_scaninvoice_setting", "number", qFilter.toArray());
                if (qrKeyDO == null) {
                    throw new MsgException(String.format(ResManager.loadKDString("设备[%s]还未配置动态二维码配置", "ImacScanService_2", "imc-sim-webapi", new Object[0]), billDO.getString("jqbh")));
                }
            }
            requestJson.put("qrKey", qrKeyDO.getString("number"));
            // The digest covers the QR key followed directly by the bill number; key "K1" with
            // bill "B9" hashes the string "K1B9".
            requestJson.put("md5", MD5.md5Hex(qrKeyDO.getString("number") + billDO.get("billno")));
            requestJson.put("billTotalAmount", billDO.get("totalamount"));
            requestJsonArray.add(requestJson);
        }

        // All bills go out together in this one request rather than one message per bill.
        request.setReqData(requestJsonArray);
        return SendMsg2Imac.send(request, "/kapi/app/imasm/imacWebService".concat("?access_token="));
    }
}
