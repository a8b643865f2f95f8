/*
 * Checks a function permission for the current user and throws a business exception when it is
 * missing.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * 功能权限校验
 */
public class PermissionHelper {

    /**
     * 当前用户在组织下没有该权限项时抛出异常
     */
    public static void checkPermission(String appId, String entity, Long orgId, ImcPermItemEnum permItem) {
        // The user id comes from the request context as a string and must parse as a long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int result = PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, permItem.getPermId());
        // Only a result of 1 passes. Any other value throws KDBizException naming the entity and
        // the permission item.
        if (result != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                    "PermissionHelper_0", "imc-bdm-common", new Object[0]), entity, permItem.getName()));
        }
    }
}
