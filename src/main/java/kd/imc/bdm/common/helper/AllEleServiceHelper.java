/*
 * Sends requests to the tax-bureau channel and maps its JSON answers. Every request goes through
 * send, which serializes the request object, takes its request_path as the endpoint, posts the
 * whole body and parses the reply. doPost and doPostList then copy errcode and description into
 * typed DTOs, and doPostList also copies the paging counts. elePaperInvoiceAbolish builds its
 * request by hand, taking the account from AllEleAuthHelper. getAwsConfig resolves the configured
 * key for a tax number, falling back to a default entry.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.common.dto.aws.AwsConfigDTO;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.OutsideServiceHttp;

/**
 * 数电（全电）税局渠道的请求：请求对象的 request_path 为渠道接口路径，
 * 发往 {税局渠道地址}/allele/{request_path}?taxNo={税号}，应答为 errcode、description、data
 */
public class AllEleServiceHelper {

    private static final Log LOG = LogFactory.getLog(AllEleServiceHelper.class);

    /**
     * System name passed to OutsideServiceHttp.post together with the relative path.
     */
    private static final String SYSTEM = "taxbureau";

    private static final String ABOLISH_PATH = "invoice/abolish";

    /**
     * data is converted to clazz only when it is a JSON object. An array, a scalar or missing data
     * leaves the DTO's data null, even when errcode reports success.
     */
    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> clazz) {
        JSONObject answer = send(taxNo, request);
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        Object data = answer.get("data");
        if (data instanceof JSONObject) {
            response.setData(((JSONObject) data).toJavaObject(clazz));
        }
        return response;
    }

    public static <T> AllEleResponseListDTO<T> doPostList(String taxNo, Object request, Class<T> clazz) {
        JSONObject answer = send(taxNo, request);
        AllEleResponseListDTO<T> response = new AllEleResponseListDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        // getIntValue gives 0 for paging fields that are missing.
        response.setTotalElement(answer.getIntValue("totalElement"));
        response.setPageNo(answer.getIntValue("pageNo"));
        response.setPageSize(answer.getIntValue("pageSize"));
        JSONArray data = answer.getJSONArray("data");
        if (data != null) {
            response.setData(data.toJavaList(clazz));
        } else if (response.getSuccess()) {
            response.setData(new ArrayList<>(0));
        }
        return response;
    }

    /**
     * 数电纸质发票（机动车）作废
     */
    public static MsgResponse elePaperInvoiceAbolish(DynamicObject invoice, String abolishReason) {
        String taxNo = invoice.getString("salertaxno");
        JSONObject request = new JSONObject();
        request.put("request_path", ABOLISH_PATH);
        // The account is the default enabled account or, failing that, the first enabled one. It
        // is null when the tax number has none, and the request is still sent.
        request.put("account", AllEleAuthHelper.getEleAccount(taxNo, true));
        request.put("invoiceType", invoice.getString("invoicetype"));
        request.put("invoiceCode", invoice.getString("invoicecode"));
        request.put("invoiceNo", invoice.getString("invoiceno"));
        request.put("abolishReason", abolishReason);
        JSONObject answer = send(taxNo, request);
        // The raw errcode and description are returned as they are; this method does no success
        // check.
        return new MsgResponse(answer.getString("errcode"), answer.getString("description"));
    }

    /**
     * 税号的税局服务接入配置：配置类型 bdm_aws_config 下以税号为键，未配置时取键 default
     */
    public static AwsConfigDTO getAwsConfig(String taxNo) {
        // The entry for the tax number wins over the default entry. Only the encrypt key is filled
        // in the returned DTO.
        String key = ImcConfigUtil.getValue("bdm_aws_config", taxNo);
        if (StringUtils.isBlank(key)) {
            key = ImcConfigUtil.getValue("bdm_aws_config", "default");
        }
        // Throws rather than returning null when neither entry is set.
        if (StringUtils.isBlank(key)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                    "税号%s未配置税局服务密钥", "AllEleServiceHelper_0", "imc-bdm-common", new Object[0]), taxNo));
        }
        AwsConfigDTO config = new AwsConfigDTO();
        config.setEncryptKey(key);
        return config;
    }

    private static JSONObject send(String taxNo, Object request) {
        // The request may be a bean or a map; the cast requires it to serialize to a JSON object.
        // request_path is read from that object and also stays in the posted body.
        JSONObject body = (JSONObject) JSON.toJSON(request);
        String path = body.getString("request_path");
        if (StringUtils.isBlank(path)) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString(
                    "数电请求未指定接口路径", "AllEleServiceHelper_1", "imc-bdm-common", new Object[0]));
        }
        // Example: path "invoice/abolish" and tax number "91A B" post to
        // "/allele/invoice/abolish?taxNo=91A+B". A null tax number gives "?taxNo=".
        String query = "?taxNo=" + encode(taxNo);
        String answer = OutsideServiceHttp.post(SYSTEM, "/allele/" + path + query, body.toJSONString());
        // The full answer is logged before it is parsed.
        LOG.info("数电渠道" + path + "返回：" + answer);
        return JSON.parseObject(answer);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a standard charset, so the checked exception is not expected; it is only
            // rethrown unchecked.
            return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
