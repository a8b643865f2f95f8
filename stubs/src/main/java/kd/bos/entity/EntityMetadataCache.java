// Stand-in for the host platform (kd.bos): entity types, read from the schemas metadata/<entity>.json on the classpath.
// An entry field whose type is an object is a sub-entry of that entry (its rows' fields).
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, EntityMetadataCache::read);
    }

    private static MainEntityType read(String entityName) {
        JSONObject schema = Store.classpathJson("metadata/" + entityName + ".json");
        if (schema == null) {
            throw new IllegalArgumentException("entity " + entityName + " has no schema metadata/" + entityName + ".json");
        }
        MainEntityType type = new MainEntityType(entityName);
        addFields(type, schema.getJSONObject("fields"), false);
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                DynamicObjectType rowType = new DynamicObjectType(entryName);
                addFields(rowType, entries.getJSONObject(entryName), true);
                type.addProperty(new EntryProp(rowType));
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, boolean entry) {
        type.addProperty(FieldProp.of("id", "long"));
        if (entry) {
            // a new row's seq is unset (null, read as 0) until set: the store numbers unset rows and keeps a set 0
            type.addProperty(new FieldProp("seq", "integer") {
                @Override
                public Object initialValue() {
                    return null;
                }
            });
        }
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                if (field.getValue() instanceof JSONObject) {
                    DynamicObjectType subRowType = new DynamicObjectType(field.getKey());
                    addFields(subRowType, (JSONObject) field.getValue(), true);
                    type.addProperty(new EntryProp(subRowType));
                } else if (type.getProperty(field.getKey()) == null) {
                    type.addProperty(FieldProp.of(field.getKey(), String.valueOf(field.getValue())));
                }
            }
        }
    }
}
