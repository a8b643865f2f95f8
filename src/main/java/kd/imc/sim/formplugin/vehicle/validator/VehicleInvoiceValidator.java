/*
 * Checks contact fields of a vehicle invoice issue request. Each method throws a MsgException with
 * an issue-API error code and a localized message at the first bad value, and returns nothing
 * otherwise.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * 机动车发票开具请求的字段校验
 */
public class VehicleInvoiceValidator {

    /**
     * 购方邮箱（多个以逗号或分号分隔）须都是合法邮箱
     */
    public static void checkEmail(String emails) {
        for (String email : emails.split("[,;，；]")) {
            if (!RegexUtil.isEmail(email.trim())) {
                throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_EMAIL.getCode(), String.format(ResManager.loadKDString(
                        "邮箱%s格式有误", "VehicleInvoiceValidator_0", "imc-sim-webapi", new Object[0]), email));
            }
        }
    }

    /**
     * 收票人手机号须是合法手机号
     */
    public static void checkPhone(String phone) {
        // The phone is trimmed only for the check; the message shows it as it was passed in.
        if (!StringUtils.isPhoneNumberValid(phone.trim())) {
            throw new MsgException(ApiErrCodeEnum.INVOICE_OPEN_PHONE.getCode(), String.format(ResManager.loadKDString(
                    "手机号%s格式有误", "VehicleInvoiceValidator_1", "imc-sim-webapi", new Object[0]), phone));
        }
    }
}
