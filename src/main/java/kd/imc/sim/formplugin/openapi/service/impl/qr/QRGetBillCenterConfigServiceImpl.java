/*
 * Returns the bill-center form settings stored in bdm_scaninvoice_setting for scan type "2", as a
 * JSON string. The invoice type list is split from a comma-separated field with empty entries
 * dropped. Five display and required flags and the remark tips are copied as stored. When no
 * setting record exists, the data is an empty JSON object "{}", still with success and error code
 * "0". The request itself is not read.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

/**
 * QR获取配置
 *
 */
public class QRGetBillCenterConfigServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRGetBillCenterConfigServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        LOGGER.info( "查询账单中心配置");
        QFilter filter = new QFilter("scantype","=","2");
        DynamicObject config = QueryServiceHelper.queryOne("bdm_scaninvoice_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_scaninvoice_setting"), filter.toArray());
        Map<String, Object> map = new HashMap<>(8);
        if(config!=null){
            String invoiceType = config.getString("invoicetype");
            // Example: "01,,02," splits to ["01","","02"], since String.split drops trailing
            // empties. The empty-string check then removes the middle entry, giving ["01","02"].
            String[] types = invoiceType.split(",");
            List<String> list = new ArrayList<>();
            for(String str:types){
                if(!StringUtils.isEmpty(str)){
                    list.add(str);
                }
            }
            map.put("invoicetype",list);
            map.put("phonerequiredflag",config.get("phonerequiredflag"));
            map.put("phonedisplayflag",config.get("phonedisplayflag"));
            map.put("emaildisplayflag",config.get("emaildisplayflag"));
            map.put("emailrequiredflag",config.get("emailrequiredflag"));
            map.put("remarkdisplayflag",config.get("remarkdisplayflag"));
            map.put("remarktips",config.get("remarktips"));
        }
        // The result is built by hand so that errorCode is "0" and data is the serialized map;
        // callers get success whether or not a record was found.
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0");
        result.setData(JSON.toJSONString(map));
        return result;
    }

}
