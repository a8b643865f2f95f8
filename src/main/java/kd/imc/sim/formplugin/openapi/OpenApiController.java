/*
 * Exposes a POST endpoint that turns the request DTO into a plain map by writing it to JSON and
 * parsing it back, hands that map to OpenApiPlugin, and maps the returned ApiResult onto a
 * CustomApiResult.
 */
package kd.imc.sim.formplugin.openapi;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.imc.sim.formplugin.openapi.dto.OpenApiV2RequestDTO;

@ApiController(value = "imc",desc = "开票管理api v2版本")
@ApiMapping("openApi")
public class OpenApiController implements Serializable {

    @ApiPostMapping(value = "/doBusiness",desc = "开票管理api v2版本")
    public CustomApiResult<@ApiResponseBody("返回参数") String> doBusiness(@ApiRequestBody("传入信息")OpenApiV2RequestDTO request){
        // A new plugin is built for each call; it holds only static constants, so no request state
        // is shared between calls.
        OpenApiPlugin openApiPlugin = new OpenApiPlugin();
        // 请求对象先转成Map,再交给OpenApiPlugin统一处理
        Map<String, Object> requestMap = (Map<String, Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(request), Map.class);
        @SuppressWarnings("deprecation")
        ApiResult apiResult = (ApiResult) openApiPlugin.doCustomService(requestMap);
        // On success the data is cast to String, which is the encoded response text on the
        // plugin's usual path.
        if (apiResult.getSuccess()){
            return CustomApiResult.success((String) apiResult.getData());
        }
        // On failure the plugin's error code and message pass through unchanged.
        return CustomApiResult.fail(apiResult.getErrorCode(),apiResult.getMessage());
    }
}
