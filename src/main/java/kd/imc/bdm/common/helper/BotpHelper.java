/*
 * Sets each bill's AR push status to "0", the not-pushed value, when the bill's type has that
 * field and the field is still blank.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 单据下推应收相关字段：推送的单据初始为未下推应收
 */
public class BotpHelper {

    private static final String PUSH_AR_FIELD = "arpushstatus";

    /** 未下推 */
    private static final String NOT_PUSHED = "0";

    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Bills whose type lacks the field are left untouched, and a non-blank value is kept.
            // Nothing is saved here.
            if (DynamicObjectUtil.checkDynamicObjectHasField(bill, PUSH_AR_FIELD)
                    && StringUtils.isBlank(bill.getString(PUSH_AR_FIELD))) {
                bill.set(PUSH_AR_FIELD, NOT_PUSHED);
            }
        }
    }
}
