/*
 * Serves an open API call that returns the form-field setup of the enabled static QR code setting
 * for one organization and seller tax number. processer checks the request, loads a single
 * bdm_static_qrcode_setting record and builds the response JSON from it. Each piece of that JSON
 * comes from its own helper, which reads only the loaded record or its entry rows, so the helpers
 * share no state and can run in any order. Flag fields are turned into the strings "1" or "0"
 * before they are returned.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 获取静态二维码字段配置
 */
public class QRGetFieldSettingServiceImpl implements OpenApiService {
    private static final Log LOG = LogFactory.getLog(QRGetFieldSettingServiceImpl.class);

    /**
     * Returns a failure when the body, org or seller tax number is missing. When no enabled
     * setting matches it returns success with null data. Otherwise it returns success with the
     * assembled JSON object.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        // 解析参数
        JSONObject paramObject = JSONObject.parseObject(requestVo.getData());
        LOG.info("获取静态二维码字段配置的请求参数:{}", paramObject);

        // 获取关键字段值
        String orgId = paramObject.getString("org");
        String sellerTaxpayerId = paramObject.getString("sellerTaxpayerId");
        // wxId is optional: it is not checked and is echoed back exactly as received, possibly
        // null.
        String wxId = paramObject.getString("wxId");
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(sellerTaxpayerId)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "BillCreateServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // 根据条件获取数据
        QFilter qFilter = new QFilter("taxno", "=", sellerTaxpayerId)
                .and("org.id", "=", Long.valueOf(orgId))
                .and("enable", "=", "1");
        // The query matches on tax number, org id and enable flag "1" together. A non-numeric org
        // value makes Long.valueOf throw NumberFormatException before any query runs.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_static_qrcode_setting", qFilter.toArray());
        // A missing setting is not treated as an error, so callers must tell an empty success
        // apart from a configured one.
        if (dynamicObject == null) {
            return ResponseVo.success(ResManager.loadKDString("成功", "QRGetFieldSettingServiceImpl_1", "imc-sim-webapi", new Object[0]), null);
        }
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("static_qrcode_set_entry");

        // 封装返回值
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("org", orgId);
        jsonObject.put("sellerTaxpayerId", sellerTaxpayerId);
        jsonObject.put("wxId", wxId);
        // If epinfo is unset, sellerCompanyName is never put into the response.
        DynamicObject epInfoObject = dynamicObject.getDynamicObject("epinfo");
        if(epInfoObject != null){
            jsonObject.put("sellerCompanyName", epInfoObject.getString("name"));
        }
        jsonObject.put("invoiceTypeList", getInvoiceTypeListMethod(dynamicObject));
        jsonObject.put("remarkTip", dynamicObject.getString("remark"));
        jsonObject.put("phoneProperty", getPhonePropertyMethod(dynamicObject));
        jsonObject.put("emailProperty", getEmailPropertyMethod(dynamicObject));
        jsonObject.put("filedProperty", getFieldPropertyMethod(dynamicObjectCollection));

        // This serialized string is only logged; the response carries the JSONObject itself.
        String resultData = jsonObject.toJSONString();
		LOG.info("QRGetFieldSettingServiceImpl, resultData:{}", resultData);
        return ResponseVo.success(ResManager.loadKDString("成功", "QRGetFieldSettingServiceImpl_1", "imc-sim-webapi", new Object[0]), jsonObject);
    }

    /**
     * Splits the comma-separated invoicetype field and drops blank pieces. For example, "004,,007"
     * gives ["004","007"], and " , " gives an empty array. A null or blank field returns null
     * rather than an empty array.
     */
    private String[] getInvoiceTypeListMethod(DynamicObject dynamicObject) {
        String invoiceType = dynamicObject.getString("invoicetype");
        if (StringUtils.isNotBlank(invoiceType)) {
            String[] array = invoiceType.split(",");
            List<String> list = new ArrayList<>(8);
            if (array != null && array.length > 0) {
                for (int i = 0; i < array.length; i ++) {
                    if (!StringUtils.isBlank(array[i])) {
						list.add(array[i]);
                    }
                }
            }
            return list.toArray(new String[]{});
        }
        return null;
    }

    /**
     * Builds one JSON object per entry row, in collection order. A null or empty collection gives
     * an empty array.
     */
    private JSONArray getFieldPropertyMethod(DynamicObjectCollection dynamicObjectCollection) {
        JSONArray jsonArray = new JSONArray();
        if(dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()){
            for (DynamicObject qrCodeSettingItem : dynamicObjectCollection) {
                JSONObject subObject = new JSONObject();
                subObject.put("fieldName", qrCodeSettingItem.getString("fieldname"));
                String fieldType = qrCodeSettingItem.getString("fieldtype");
                subObject.put("fieldType", fieldType);
                subObject.put("fieldKey", qrCodeSettingItem.getString("fieldkey"));
                subObject.put("required", getRequiredPropertyMethod(qrCodeSettingItem));
                subObject.put("helpText", qrCodeSettingItem.getString("helptext"));
                subObject.put("bizControl", qrCodeSettingItem.getString("bizcontrol"));
                String fieldValue = qrCodeSettingItem.getString("fieldvalue");
                // A radio or checkbox row with a blank fieldvalue is skipped before it is added,
                // so that row is missing from the response. Otherwise fieldvalue must hold a JSON
                // array; malformed text makes parseArray throw, and the whole request fails. Rows
                // of other types never get a fieldItem.
                if("radio".equals(fieldType) || "checkbox".equals(fieldType)){
                    if(StringUtils.isBlank(fieldValue)){
                        continue;
                    }
                    JSONArray subArray = JSONArray.parseArray(fieldValue);
                    subObject.put("fieldItem", subArray);
                }
                jsonArray.add(subObject);
            }
            return jsonArray;
        }
        return jsonArray;
    }

    /**
     * Only the exact string "true" maps to "1". Null or any other text, such as "TRUE", maps to
     * "0".
     */
    private String getRequiredPropertyMethod(DynamicObject qrCodeSettingItem) {
        String required = qrCodeSettingItem.getString("fieldrequired");
        if("true".equals(required)){
            return "1";
        }
        return "0";
    }

    /**
     * Reads visibility from email_visable and the required flag from email_input, each mapped to
     * "1" only for exactly "true".
     */
    private JSONObject getEmailPropertyMethod(DynamicObject dynamicObject) {
        String emailVisible = dynamicObject.getString("email_visable");
        if ("true".equals(emailVisible)) {
            emailVisible = "1";
        }else{
            emailVisible = "0";
        }
        String emailInput = dynamicObject.getString("email_input");
        if("true".equals(emailInput)){
            emailInput = "1";
        } else {
            emailInput = "0";
        }
        JSONObject subObject = new JSONObject();
        subObject.put("visible", emailVisible);
        subObject.put("required", emailInput);
        return subObject;
    }

    /**
     * Same mapping as the email helper, using phone_visable and phone_input.
     */
    private JSONObject getPhonePropertyMethod(DynamicObject dynamicObject) {
        String phoneVisible = dynamicObject.getString("phone_visable");
        if ("true".equals(phoneVisible)) {
            phoneVisible = "1";
        }else{
            phoneVisible = "0";
        }
        String phoneInput = dynamicObject.getString("phone_input");
        if("true".equals(phoneInput)){
            phoneInput = "1";
        } else {
            phoneInput = "0";
        }
        JSONObject subObject = new JSONObject();
        subObject.put("visible", phoneVisible);
        subObject.put("required", phoneInput);
        return subObject;
    }
}
