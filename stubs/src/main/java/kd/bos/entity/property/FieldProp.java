// Stand-in for the host platform (kd.bos): a field of an entity, typed by its schema (metadata/<entity>.json).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.stub.Values;

import java.math.BigDecimal;
import java.util.Date;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String spec;

    public FieldProp(String name, String spec) {
        this.name = name;
        this.spec = spec;
    }

    /** The property for a schema type such as "text:50", "decimal", "ref:bos_org", "combo:0=a,1=b". */
    public static FieldProp of(String name, String spec) {
        switch (spec.split(":", 2)[0]) {
            case "text":
                return new TextProp(name, spec);
            case "decimal":
                return new DecimalProp(name, spec);
            case "date":
            case "datetime":
                return new DateTimeProp(name, spec);
            case "combo":
                return new ComboProp(name, spec);
            case "integer":
            case "long":
            case "boolean":
            case "ref":
                return new FieldProp(name, spec);
            default:
                throw new IllegalArgumentException("unknown field type " + spec + " of " + name);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSpec() {
        return spec;
    }

    public String getKind() {
        return spec.split(":", 2)[0];
    }

    /** The part after the first colon ("50" of "text:50", the entity of "ref:bos_org"). */
    public String getArg() {
        String[] parts = spec.split(":", 2);
        return parts.length > 1 ? parts[1] : null;
    }

    /** The value a new object holds. */
    public Object initialValue() {
        switch (getKind()) {
            case "text":
            case "combo":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The value as this field keeps it (a reference keeps the referenced id). */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (getKind()) {
            case "text":
            case "combo":
                if (v instanceof BigDecimal) {
                    return ((BigDecimal) v).toPlainString();
                }
                if (v instanceof Date) {
                    return Values.formatDate((Date) v);
                }
                if (v instanceof DynamicObject) {
                    return String.valueOf(((DynamicObject) v).getPkValue());
                }
                return v.toString();
            case "decimal":
                return Values.toDecimal(v);
            case "integer":
                Long i = Values.toLong(v);
                return i == null ? null : i.intValue();
            case "long":
            case "ref":
                return Values.toLong(v);
            case "boolean":
                return Values.toBool(v);
            default:
                return Values.toDate(v);
        }
    }
}
