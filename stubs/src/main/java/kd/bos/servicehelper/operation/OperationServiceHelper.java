// Stand-in for the host platform (kd.bos): runs an operation on records: save and pushandsave act on the
// in-memory store; an operation that the entity's schema names under "operations" ({key: class}) runs that
// service plug-in; other operations (plug-in operations of the host) are logged and answered success.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.stub.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
                                                 OperateOption option) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.loadById(entityNumber, pk);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            switch (operationKey) {
                case "save":
                    Store.save(dataEntities);
                    break;
                case "pushandsave":
                    push(entityNumber, dataEntities);
                    break;
                default:
                    AbstractOperationServicePlugIn plugIn = plugIn(entityNumber, operationKey);
                    if (plugIn != null) {
                        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities));
                        break;
                    }
                    System.err.println("[host] operation " + operationKey + " on " + entityNumber + ": "
                        + dataEntities.length + " record(s)");
            }
            for (DynamicObject obj : dataEntities) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(new IOperateInfo(e.getMessage()));
        }
        return result;
    }

    /** The service plug-in of the operation, named in the entity's schema under "operations", or null. */
    private static AbstractOperationServicePlugIn plugIn(String entityNumber, String operationKey) {
        JSONObject schema = Store.classpathJson("metadata/" + entityNumber + ".json");
        JSONObject operations = schema == null ? null : schema.getJSONObject("operations");
        String className = operations == null ? null : operations.getString(operationKey);
        try {
            return className == null ? null : (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + operationKey + " of " + entityNumber + ": " + e, e);
        }
    }

    /**
     * The host's push: makes a record of the target entity from each source record by the conversion rule of
     * botp.json ({source: {target, fields: {source field: target field}, entries: {source entry: target entry},
     * entryfields: {source entry: {source field: target field}}}}), fields of the same name copied and the
     * named ones mapped, saves it and records the link.
     */
    private static void push(String source, DynamicObject[] dataEntities) {
        JSONObject rules = Store.classpathJson("botp.json");
        JSONObject rule = rules == null ? null : rules.getJSONObject(source);
        if (rule == null) {
            throw new IllegalStateException("no conversion rule from " + source + " in botp.json");
        }
        String target = rule.getString("target");
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(target);
        JSONObject entries = rule.getJSONObject("entries");
        for (DynamicObject obj : dataEntities) {
            DynamicObject full = Store.loadById(source, obj.getPkValue());
            DynamicObject made = Store.copy(full, targetType);
            made.set("id", 0L);
            map(full, made, rule.getJSONObject("fields"));
            for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
                DynamicObjectCollection rows = made.getDynamicObjectCollection(entries.getString(entry));
                for (DynamicObject row : full.getDynamicObjectCollection(entry)) {
                    DynamicObject madeRow = Store.copy(row, rows.getDynamicObjectType());
                    madeRow.set("id", 0L);
                    JSONObject entryFields = rule.getJSONObject("entryfields");
                    map(row, madeRow, entryFields == null ? null : entryFields.getJSONObject(entry));
                    rows.add(madeRow);
                }
            }
            Store.save(new DynamicObject[]{made});
            Store.link(source, full.getPkValue(), target, made.getPkValue());
        }
    }

    private static void map(DynamicObject from, DynamicObject to, JSONObject fields) {
        if (fields != null) {
            for (String field : fields.keySet()) {
                to.set(fields.getString(field), from.get(field));
            }
        }
    }
}
