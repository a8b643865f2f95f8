package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.vo.openapi.InvoiceStockVo;

/**
 * 发票库存查询：取设备库存管理（bdm_stock_manage）中该税号、该设备类型的库存
 */
public class QueryStockHelper {

    private static final Log LOGGER = LogFactory.getLog(QueryStockHelper.class);

    private QueryStockHelper() {
    }

    public static InvoiceStockVo queryStock(String equipmentType, String equipmentNo, String taxNo, String terminalNo) {
        InvoiceStockVo stock = new InvoiceStockVo();
        LOGGER.info(String.format("queryStock taxNo:%s equipmentType:%s equipmentNo:%s terminalNo:%s", taxNo,
                equipmentType, equipmentNo, terminalNo));
        DynamicObject[] stocks = BusinessDataServiceHelper.load("bdm_stock_manage",
                "einvoicestock,especialinvoicestock,invoicestock,specialinvoicestock,equipmenttype,taxno",
                new QFilter("taxno", "=", taxNo).toArray());
        DynamicObject found = null;
        for (DynamicObject row : stocks) {
            if (equipmentType == null || equipmentType.equals(row.getString("equipmenttype"))) {
                found = row;
                break;
            }
        }
        if (found == null) {
            stock.setSuccess(false);
            stock.setErrorMsg(ResManager.loadKDString("设备库存信息为空", "QueryStockHelper_0", "imc-sim-common", new Object[0]));
            return stock;
        }
        stock.setSuccess(true);
        stock.seteInvoiceStock(found.getString("einvoicestock"));
        stock.setInvoiceStock(found.getString("invoicestock"));
        stock.setSpecialInvoiceStock(found.getString("specialinvoicestock"));
        stock.seteSpecialInvoiceStock(found.getString("especialinvoicestock"));
        return stock;
    }
}
