/*
 * Localised prompt texts shown to users.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

public class ShowTipsConstant {

    /**
     * 税号未授权的提示，%s 为税号。
     */
    public static String getTAXNO_UN_AUTH() {
        // No arguments are passed, so the caller has to supply the tax number for %s.
        return ResManager.loadKDString("税号%s未授权，请先完成授权", "ShowTipsConstant_0", "imc-bdm-common", new Object[0]);
    }
}
