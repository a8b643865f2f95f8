/*
 * Returns the stored bill-matching results for one batch number. processer loads every
 * sim_billmatch_data record of the batch and parses each record's saved response JSON. It rebuilds
 * the response as JSON objects, dropping match amounts and invoice details that are null. When the
 * configuration entry bill_match_api_extra_item has keys, it also copies those fields from the
 * matching sim_vatinvoice line into each invoice detail. The records become one JSON array in the
 * order they were loaded.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillMatch.BillMatchDetailVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchInvoiceDetailVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultVo;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class BillMatchResultServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(BillMatchResultServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // The request data is parsed without a prior blank check. A null parse result fails with
        // the match-check error.
        BillMatchResultVo billMatchResultVo = JSON.parseObject(requestVo.getData(), BillMatchResultVo.class);
        if (billMatchResultVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_CHECK_ERROR.getCode(), ApiErrCodeEnum.BILL_MATCH_CHECK_ERROR.getMsg());
        }
        String batchNo = billMatchResultVo.getBatchNo();
        // Loads every property of each record whose batchno equals the requested batch.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_billmatch_data",
                PropertieUtil.getAllPropertiesSplitByComma("sim_billmatch_data"),
                new QFilter("batchno", "=", batchNo).toArray());
        // A batch with no records fails with the same error code as unparsable input.
        if (dynamicObjects.length == 0) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_CHECK_ERROR.getCode(), ApiErrCodeEnum.BILL_MATCH_CHECK_ERROR.getMsg());
        }
        // Only the keys of this configuration map are used, as item field names. Its values are
        // ignored.
        Map<String, String> itemExtra = ImcConfigUtil.getValue("bill_match_api_extra_item");
        List<JSONObject> dataList = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            BillMatchResultResponseVo billMatchResultResponseVo = JSON.parseObject(dynamicObject.getString("responsedata_tag"), BillMatchResultResponseVo.class);
            // The value object is converted to a JSONObject so that keys can be removed and extra
            // keys added that the object does not declare.
            JSONObject billMatchResultResponseVoJson = (JSONObject) JSON.toJSON(billMatchResultResponseVo);
            if (billMatchResultResponseVo.getBillDetail() != null) {
                JSONArray billDetailArray = new JSONArray();
                for (BillMatchDetailVo matchDetailVo : billMatchResultResponseVo.getBillDetail()) {
                    JSONObject billMatchDetailVoJson = (JSONObject) JSON.toJSON(matchDetailVo);
                    // This line and the three below drop each key whose value is null, so the
                    // caller sees the key as absent.
                    if (matchDetailVo.getMatchAmount() == null) billMatchDetailVoJson.remove("matchAmount");
                    if (matchDetailVo.getMatchTaxAmount() == null) billMatchDetailVoJson.remove("matchTaxAmount");
                    if (matchDetailVo.getMatchTotalAmount() == null) billMatchDetailVoJson.remove("matchTotalAmount");
                    if (matchDetailVo.getInvoiceDetail() == null) billMatchDetailVoJson.remove("invoiceDetail");
                    if (matchDetailVo.getInvoiceDetail() != null) {
                        JSONArray invoiceDetailArray = new JSONArray();
                        for (BillMatchInvoiceDetailVo invoiceDetailVo : matchDetailVo.getInvoiceDetail()) {
                            JSONObject invoiceDetailVoJson = (JSONObject) JSON.toJSON(invoiceDetailVo);
                            // detailRowNo repeats originalSeq, which is the key used to find the
                            // invoice line below.
                            invoiceDetailVoJson.put("detailRowNo", invoiceDetailVo.getOriginalSeq());
                            invoiceDetailVoJson.put("seq", invoiceDetailVo.getSeq());
                            // 查询发票明细，补充配置的扩展字段
                            if (!itemExtra.isEmpty()) {
                                String invoiceNo = invoiceDetailVo.getInvoiceNo();
                                String originalSeq = invoiceDetailVo.getOriginalSeq();
                                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                                        new QFilter("invoiceno", "=", invoiceNo).toArray());
                                DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
                                boolean startZero = false;
                                for (DynamicObject item : items) {
                                    int seq = item.getInt("seq");
                                    if (seq == 0) startZero = true;
                                    if (startZero) {
                                        String itemSeq = String.valueOf(seq+1);
                                        if (originalSeq.equals(itemSeq)) {
                                            // Copies each configured key from the matched line. A
                                            // key that throws is printed and skipped, so the
                                            // remaining keys are still copied.
                                            for (Map.Entry<String, String> entry : itemExtra.entrySet()) {
                                                try {
                                                    String itemKey = entry.getKey();
                                                    invoiceDetailVoJson.put(itemKey, item.get(itemKey));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Stops at the first matching line. Later lines with
                                            // the same sequence are never read.
                                            break;
                                        }
                                    } else if (originalSeq.equals(String.valueOf(seq))) {
                                        for (Map.Entry<String, String> entry : itemExtra.entrySet()) {
                                            try {
                                                String itemKey = entry.getKey();
                                                invoiceDetailVoJson.put(itemKey, item.get(itemKey));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            invoiceDetailArray.add(invoiceDetailVoJson);
                        }
                        // Replaces the converted list with the one rebuilt here, which carries
                        // detailRowNo and any extra fields.
                        billMatchDetailVoJson.put("invoiceDetail", invoiceDetailArray);
                    }
                    billDetailArray.add(billMatchDetailVoJson);
                }
                // Replaces the converted billDetail with the array that had null keys removed.
                billMatchResultResponseVoJson.put("billDetail", billDetailArray);
            }
            dataList.add(billMatchResultResponseVoJson);
        }

        // Returns ApiResult.success directly, serialized by SerializationUtils, rather than
        // through ResponseVo as the other queries do.
        return ApiResult.success(SerializationUtils.toJsonString(dataList));
    }
}
