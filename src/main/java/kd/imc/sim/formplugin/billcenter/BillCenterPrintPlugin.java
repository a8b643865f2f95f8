/*
 * Supplies the print template with one custom data row holding a single text field named qrcode.
 * When the print engine asks for custom data, the bill is reloaded and its system code is looked
 * up in the org-mapping configuration. The code text is fetched from the external-system handler
 * only when that configuration allows it. Otherwise printing stops with a business exception.
 */
package kd.imc.sim.formplugin.billcenter;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;
import kd.imc.sim.billcenter.sys.ExternalSystemDataHandler;

/***************************************************************************
 * Description: 单据中心打印插件
 ***************************************************************************/
public class BillCenterPrintPlugin extends AbstractPrintPlugin {

    private static final Log LOG = LogFactory.getLog(BillCenterPrintPlugin.class);

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        // The bill is reloaded from the data source's form id and primary key because getQrCode
        // needs its billno and system_code fields.
        DynamicObject billCenterDO = BusinessDataServiceHelper.loadSingle(dataSource.getPkId(), dataSource.getFormId());
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        DataRowSet dataRowSet = new DataRowSet();
        String qrCode = this.getQrCode(billCenterDO);
        dataRowSet.put("qrcode", new TextField(qrCode));
        // Exactly one row is appended per call, so the template sees a single qrcode value.
        customDataRows.add(dataRowSet);
    }

    private String getQrCode(DynamicObject billCenterDO) {
        String billNo = billCenterDO.getString("billno");
        String systemCode = billCenterDO.getString("system_code");
        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        DynamicObject dynamicObject = billCenterOrgMappingService.loadSingleBySystemCode(systemCode);
        // A system code with no mapping record aborts printing, and the message names that code.
        if (null == dynamicObject) {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("当前系统编码%s未匹配到配置数据！", "BillCenterPrintPlugin_1", "imc-sim-webapi"), systemCode));
        }
        String print_qr_code = dynamicObject.getString("print_qr_code");
        LOG.info("BillCenterPrintPlugin, print_qr_code:{}", print_qr_code);
        // Only the exact string "1" in print_qr_code leads to a fetch. Null, empty or any other
        // value falls through to the exception below.
        if ("1".equals(print_qr_code)) {
            ExternalSystemDataHandler externalSystemDataHandler = new ExternalSystemDataHandler();
            JSONObject paramObject = new JSONObject();
            paramObject.put("billNo", billNo);
            paramObject.put("systemCode", systemCode);
            return externalSystemDataHandler.dealGetQrCodeMethod(paramObject);
        } else {
            String errorMsg = ResManager.loadKDString("当前系统的订单数据，不能够生成小票码！", "BillCenterPrintPlugin_0", "imc-sim-webapi");
            throw new KDBizException(errorMsg);
        }
    }
}
