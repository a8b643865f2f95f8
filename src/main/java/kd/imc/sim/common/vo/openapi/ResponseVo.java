/*
 * Builds ApiResult success and failure responses for the open interface.
 */
package kd.imc.sim.common.vo.openapi;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/**
 * 开放接口返回结果
 */
public class ResponseVo {

    public static ApiResult success(String data) {
        return ApiResult.success(data);
    }

    public static ApiResult success(String message, Object data) {
        // Null and String data pass through unchanged. Anything else, such as a map holding a=1,
        // becomes its fastjson text {"a":1} before it is wrapped.
        ApiResult result = ApiResult.success(data == null || data instanceof String ? data : JSON.toJSONString(data));
        result.setMessage(message);
        return result;
    }

    public static ApiResult fail(String errorCode, String message) {
        // Takes errorCode first, but ApiResult.fail takes the message first, so the arguments are
        // swapped on the way through.
        return ApiResult.fail(message, errorCode);
    }

    public static ApiResult fail(ApiErrCodeEnum errCode) {
        return fail(errCode.getCode(), errCode.getMsg());
    }
}
