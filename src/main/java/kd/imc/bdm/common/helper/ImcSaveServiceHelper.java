/*
 * Wraps the platform save and update calls for a single object, an array or a list, and skips null
 * or empty input silently. saveOperate instead runs the full save operation and returns its
 * result.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存入口：空数据直接跳过，其余交给平台保存
 */
public class ImcSaveServiceHelper {

    /**
     * A single object is wrapped in a one-element array.
     */
    public static void save(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    public static void save(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    public static void save(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            // Lists are copied into an array because the platform call takes arrays.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Forwards to SaveServiceHelper.update, with the same null and empty skipping as the save
     * overloads.
     */
    public static void update(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
        }
    }

    public static void update(DynamicObject[] dynamicObjects) {
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            SaveServiceHelper.update(dynamicObjects);
        }
    }

    public static void update(List<DynamicObject> dynamicObjects) {
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            SaveServiceHelper.update(dynamicObjects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 走保存操作（校验与操作插件），返回操作结果
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dynamicObjects, OperateOption option) {
        // Unlike the other methods, null or empty arrays are not skipped here. A null option is
        // replaced with a fresh OperateOption.create() result.
        return SaveServiceHelper.saveOperate(entityName, dynamicObjects,
                option == null ? OperateOption.create() : option);
    }
}
