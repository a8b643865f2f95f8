/*
 * Copies the five extension text fields from the red confirmation object onto the bill object.
 * Depending on onlyEmpty it either overwrites them or only fills blanks, and it skips any field
 * that either object lacks.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 扩展字段在单据之间的映射
 */
public class ExtHelper {

    private static final String[] EXT_FIELDS = {"textfield1", "textfield2", "textfield3", "textfield4", "textfield5"};

    /**
     * 把红字确认单的扩展字段带到开票申请单；onlyEmpty 为 true 时只填开票申请单上为空的字段
     */
    public static void addExtFieldBillToRedConfirm(DynamicObject bill, DynamicObject redConfirm, boolean onlyEmpty) {
        if (bill == null || redConfirm == null) {
            return;
        }
        for (String field : EXT_FIELDS) {
            if (!DynamicObjectUtil.checkDynamicObjectHasField(bill, field)
                    || !DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, field)) {
                continue;
            }
            String value = redConfirm.getString(field);
            if (StringUtils.isBlank(value)) {
                continue;
            }
            // With onlyEmpty false, a non-blank confirmation value always overwrites. With
            // onlyEmpty true, a bill textfield2 of "A" stays "A" even when the confirmation holds
            // "B".
            if (!onlyEmpty || StringUtils.isBlank(bill.getString(field))) {
                bill.set(field, value);
            }
        }
    }
}
