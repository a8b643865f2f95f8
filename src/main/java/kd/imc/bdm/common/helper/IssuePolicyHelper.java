/*
 * Copies the request's business type onto a bill's issuebiztype field.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 开票业务管控：把请求的业务类型记到单据/发票上，供开票策略按业务类型管控
 */
public class IssuePolicyHelper {

    private static final String BIZ_TYPE_FIELD = "issuebiztype";

    public static void setBizControl(String issueBizType, DynamicObject bill) {
        // A blank type, or a bill without the field, leaves the bill unchanged. Otherwise any
        // existing value is overwritten, and nothing is saved here.
        if (StringUtils.isBlank(issueBizType) || !DynamicObjectUtil.checkDynamicObjectHasField(bill, BIZ_TYPE_FIELD)) {
            return;
        }
        bill.set(BIZ_TYPE_FIELD, issueBizType);
    }
}
