/*
 * Builds the all-electronic invoice request from an invoice DynamicObject and then trims its JSON
 * form. transferAllEInvoiceVO maps the annotated fields, entry rows included, through
 * DynamicObjectUtil. simpleSpecialFiled then drops nation and any empty special-business block
 * from the JSON.
 */
package kd.imc.bdm.common.openapi.helper;

import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 数电发票查询结果组装
 */
public class AllEApiHelper {

    /** 特定业务信息，为空时不返回 */
    private static final List<String> SPECIAL_FIELDS = Arrays.asList("buildInfo", "estateLeaseInfo",
            "estateLeaseItems", "estateSaleInfo", "estateSaleItems", "coBuyerItems", "extraInfoItems", "coalQuality");

    /**
     * 发票转为数电发票报文（按注解对应字段，含明细）
     */
    public AllEInvoiceRequestDTO transferAllEInvoiceVO(DynamicObject invoice) {
        // A null invoice gives null. DTO fields whose dynamic name the entity lacks keep their
        // defaults.
        return DynamicObjectUtil.dynamicObject2Bean(AllEInvoiceRequestDTO.class, invoice);
    }

    /**
     * 去掉空的特定业务信息；国家只返回编码，不返回基础资料对象
     */
    public void simpleSpecialFiled(JSONObject invoice) {
        invoice.remove("nation");
        for (String field : SPECIAL_FIELDS) {
            Object value = invoice.get(field);
            // A key that is absent reads as null, so removing it does nothing. A block such as
            // {"buildInfo":{}} or "coBuyerItems":[] is removed, while a non-empty object or array
            // stays.
            if (value == null || (value instanceof JSONObject && ((JSONObject) value).isEmpty())
                    || (value instanceof JSONArray && ((JSONArray) value).isEmpty())) {
                invoice.remove(field);
            }
        }
    }
}
