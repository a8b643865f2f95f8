/*
 * Builds tax-control component URLs for registered devices, posts bodies to them and parses each
 * reply as a JSON object.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.OutsideServiceHttp;

/**
 * 税控组件（设备）的请求
 */
public class ComponentServiceHelper {

    /**
     * 设备的组件地址：{税控组件地址}/{设备编号}，设备须在税控设备中登记
     */
    public static String getComponentRequestUrl(String deviceNo) {
        // Only registration by equipment number is checked, not enable or authorization status. An
        // unknown number throws the not-a-device error code.
        DynamicObject device = QueryServiceHelper.queryOne("bdm_tax_equipment", "id",
                new QFilter("equipmentno", "=", deviceNo).toArray());
        if (device == null) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_PRING_NOTDEV.getCode(), ApiErrCodeEnum.INVOICE_PRING_NOTDEV.getMsg());
        }
        // Example: device number "D01" gives the component base address followed by "/D01".
        return OutsideServiceHttp.baseUrl("component") + "/" + deviceNo;
    }

    public static JSONObject doPost(String url, String body) {
        // Posts to the full URL as given, with no tax number query added.
        return JSON.parseObject(OutsideServiceHttp.postUrl(url, body));
    }
}
