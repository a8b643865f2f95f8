/*
 * Turns a platform operation result into a single error message string.
 */
package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

public class OperationConstant {

    /**
     * 把操作结果里的全部错误和校验提示拼成一条消息。
     */
    public static String getErrorMsg(OperationResult operationResult) {
        StringBuilder msg = new StringBuilder();
        operationResult.getAllErrorOrValidateInfo().forEach(info -> {
            // The separator goes before every message except the first, so "a" and "b" become
            // "a；b"; a result with no errors gives "".
            if (msg.length() > 0) {
                msg.append("；");
            }
            msg.append(info.getMessage());
        });
        return msg.toString();
    }
}
