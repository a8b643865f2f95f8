/*
 * Checks the is_valid flag of a business-system access configuration and returns an OK or error
 * CallbackResponseVo.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

/**
 * 业务系统接入配置校验
 */
public class CallbackHelperUtil {

    /**
     * 校验业务系统接入配置是否可用
     *
     * @param businessSys 业务系统接入配置（invsm_app_access_config）
     * @return 可用时返回OK
     */
    public static CallbackResponseVo checkBusinessSystemValid(DynamicObject businessSys) {
        if (!businessSys.getBoolean("is_valid")) {
            // The system's code replaces %s in the localized message.
            return new CallbackResponseVo(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("业务系统%s未启用", "CallbackHelperUtil_0", "imc-bdm-common", new Object[0]), businessSys.getString("code")));
        }
        // Only is_valid is checked, so any configuration with that flag set passes as OK.
        return new CallbackResponseVo(ApiErrCodeEnum.OK.getCode(), ApiErrCodeEnum.OK.getMsg());
    }
}
