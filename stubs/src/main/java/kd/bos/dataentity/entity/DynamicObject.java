// Stand-in for the host platform (kd.bos): a record of an entity or a row of an entry, typed by the entity's schema.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONAware;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject extends DataEntityBase implements JSONAware {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), p instanceof EntryProp
                ? new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this)
                : ((FieldProp) p).initialValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        FieldProp ref = refOfIdName(name);
        if (ref != null) {
            Object id = values.get(ref.getName());
            return id == null ? 0L : id;
        }
        throw noProperty(name);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            p = refOfIdName(name);
            if (p == null) {
                throw noProperty(name);
            }
        }
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    for (Object row : (Collection<?>) value) {
                        rows.add((DynamicObject) row);
                    }
                }
            }
        } else {
            values.put(p.getName(), ((FieldProp) p).convert(value));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            // a date-time value reads as the database's timestamp text, yyyy-MM-dd HH:mm:ss.f
            return new java.sql.Timestamp(((Date) v).getTime()).toString();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public int getInt(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBool(get(name)));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    /** A reference field answers the referenced record (loaded from its table), or null when unset. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperty(name);
        if (!(p instanceof FieldProp) || !"ref".equals(((FieldProp) p).getKind())) {
            throw new IllegalArgumentException(type.getName() + "." + name + " is not a reference");
        }
        Long id = Values.toLong(v);
        return id == null || id == 0L ? null : Store.loadById(((FieldProp) p).getArg(), id);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Flat JSON: {field: value, reference field: id, entry: [rows]}, dates as "yyyy-MM-dd HH:mm:ss". */
    @Override
    public String toJSONString() {
        return Store.toJson(this).toJSONString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    /** "org_id" names the id of the reference field "org", as on the platform. */
    private FieldProp refOfIdName(String name) {
        if (name.endsWith("_id")) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof FieldProp && "ref".equals(((FieldProp) p).getKind())) {
                return (FieldProp) p;
            }
        }
        return null;
    }

    private IllegalArgumentException noProperty(String name) {
        return new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
    }
}
