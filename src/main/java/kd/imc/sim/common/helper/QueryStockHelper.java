/*
 * Asks the tax-control device component how many blank invoices remain for each invoice kind. It
 * returns the answer as an InvoiceStockVo instead of throwing for component errors. queryStock
 * posts one request to the component URL resolved from the device number. It then maps the
 * response's sjd object to the four paper and electronic counts through count.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.vo.openapi.InvoiceStockVo;

/**
 * 发票库存查询：向税控设备组件查询（操作类型 1）该设备各开票种类的剩余空白发票份数
 */
public class QueryStockHelper {

    private static final Log LOGGER = LogFactory.getLog(QueryStockHelper.class);

    /**
     * Value of czlx in the request body for the stock query.
     */
    private static final String CZLX_STOCK = "1";

    public static InvoiceStockVo queryStock(String equipmentType, String equipmentNo, String taxNo, String terminalNo) {
        InvoiceStockVo stock = new InvoiceStockVo();
        // taxNo and equipmentType appear only in this log line; the request itself carries just
        // the operation code and terminalNo.
        LOGGER.info(String.format("queryStock taxNo:%s equipmentType:%s equipmentNo:%s terminalNo:%s", taxNo,
                equipmentType, equipmentNo, terminalNo));
        JSONObject response;
        try {
            JSONObject request = new JSONObject();
            request.put("czlx", CZLX_STOCK);
            request.put("hxbzdh", terminalNo);
            response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo), request.toJSONString());
        } catch (MsgException e) {
            stock.setSuccess(false);
            stock.setErrorMsg(e.getErrorMsg());
            return stock;
        }
        if (response == null || !ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            stock.setSuccess(false);
            stock.setErrorMsg(response == null ? ResManager.loadKDString("设备库存信息为空", "QueryStockHelper_0", "imc-sim-common",
                    new Object[0]) : response.getString("description"));
            return stock;
        }
        // A successful response without sjd yields "0" for every count rather than a failure.
        JSONObject kinds = response.getJSONObject("sjd") == null ? new JSONObject() : response.getJSONObject("sjd");
        stock.setSuccess(true);
        stock.setInvoiceStock(count(kinds, InvoiceType.PAPER_NOMAL_INVOICE));
        stock.setSpecialInvoiceStock(count(kinds, InvoiceType.PAPER_SPECIAL_INVOICE));
        stock.seteInvoiceStock(count(kinds, InvoiceType.ELECTRICAL_NORMAL_INVOICE));
        stock.seteSpecialInvoiceStock(count(kinds, InvoiceType.ELECTRICAL_SPECIAL_INVOICE));
        return stock;
    }

    private static String count(JSONObject kinds, InvoiceType type) {
        // Keys in sjd are the component's type codes, obtained by mapping each InvoiceType's own
        // code through getTypeCodeHx. An absent key reads as "0", and present values are passed
        // through as text without parsing.
        String count = kinds.getString(InvoiceType.getTypeCodeHx(type.getTypeCode()));
        return count == null ? "0" : count;
    }
}
