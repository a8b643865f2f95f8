// Stand-in for the host platform (kd.bos): select lists, filters, paths and ordering over the in-memory store.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** Copies of the matching records, holding the selected fields (all when the list is blank). */
    public static List<DynamicObject> load(String entity, String select, QFilter[] filters, String orderBy,
                                           int from, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject[]> found = find(entity, null, filters, orderBy, from, limit);
        DynamicObjectType selected = selectedType(type, select);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject[] pair : found) {
            result.add(Store.copy(pair[0], selected));
        }
        return result;
    }

    /** Flat rows keyed by the selected paths ("a.b as c" keyed by c); one row per entry row when entry fields are selected. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy,
                                                int from, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, String> columns = new LinkedHashMap<>();
        String entry = null;
        for (String item : items(select)) {
            String[] parts = item.split("(?i)\\s+as\\s+");
            String path = qualify(type, parts[0].trim());
            columns.put(parts.length > 1 ? parts[1].trim() : parts[0].trim(), path);
            if (entry == null && path.contains(".")
                && type.getProperty(path.substring(0, path.indexOf('.'))) instanceof EntryProp) {
                entry = path.substring(0, path.indexOf('.'));
            }
        }
        if (columns.isEmpty()) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof FieldProp) {
                    columns.put(p.getName(), p.getName());
                }
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        columns.forEach((key, path) -> rowType.addProperty(FieldProp.of(key, spec(type, path))));
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] pair : find(entity, entry, filters, orderBy, from, limit)) {
            DynamicObject row = new DynamicObject(rowType);
            for (Map.Entry<String, String> column : columns.entrySet()) {
                List<Object> values = values(pair[0], column.getValue(), entry, pair[1]);
                row.set(column.getKey(), values.isEmpty() ? null : values.get(0));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Matching (record, entry row) pairs of the stored records; the row is null unless the entry is expanded. */
    public static List<DynamicObject[]> find(String entity, String entry, QFilter[] filters, String orderBy,
                                             int from, int limit) {
        List<DynamicObject[]> found = new ArrayList<>();
        for (DynamicObject rec : Store.records(entity)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null)
                : new ArrayList<>(rec.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                if (matches(rec, entry, row, filters)) {
                    found.add(new DynamicObject[]{rec, row});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject[]> order = null;
            for (String item : items(orderBy)) {
                String[] parts = item.split("\\s+");
                Comparator<DynamicObject[]> c = Comparator.comparing(pair -> first(values(pair[0], parts[0], entry, pair[1])),
                    Values::compare);
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        int start = Math.min(Math.max(from, 0), found.size());
        int end = limit > 0 ? Math.min(found.size(), start + limit) : found.size();
        return new ArrayList<>(found.subList(start, end));
    }

    public static boolean matches(DynamicObject rec, String entry, DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(rec, entry, row, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject rec, String entry, DynamicObject row, QFilter f) {
        List<Object> values = values(rec, f.getProperty(), entry, row);
        if (values.isEmpty()) {
            values.add(null);
        }
        boolean result = false;
        for (Object v : values) {
            result |= test(v, f.getCP().trim().toLowerCase(), f.getValue());
        }
        for (Object[] nest : f.getNests()) {
            boolean other = matches(rec, entry, row, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean test(Object v, String cp, Object value) {
        switch (cp) {
            case "is null":
                return Values.isBlank(v);
            case "is not null":
                return !Values.isBlank(v);
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "like":
                return v != null && value != null && Pattern.compile(
                    ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL)
                    .matcher(v.toString()).matches();
            default:
                break;
        }
        if (v == null && !Values.isBlank(value)) {
            return false;
        }
        int c = Values.compare(v, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private static boolean in(Object v, Object value) {
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            items = list;
        } else {
            items = Collections.singletonList(value);
        }
        for (Object item : items) {
            if (Values.compare(v, item) == 0 && (v != null || item == null)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path names on a record: "field", "ref.field", "ref.id", "entry.field" (each row, or the given row). */
    public static List<Object> values(DynamicObject obj, String path, String entry, DynamicObject row) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        IDataEntityProperty p = obj.getDataEntityType().getProperty(head);
        if (p == null && !qualify(obj.getDataEntityType(), path).equals(path)) {
            return values(obj, qualify(obj.getDataEntityType(), path), entry, row);
        }
        List<Object> result = new ArrayList<>();
        if (p instanceof EntryProp && rest != null) {
            List<DynamicObject> rows = row != null && head.equals(entry) ? Collections.singletonList(row)
                : obj.getDynamicObjectCollection(head);
            for (DynamicObject r : rows) {
                result.addAll(values(r, rest, null, null));
            }
        } else if (rest != null && p instanceof FieldProp && "ref".equals(((FieldProp) p).getKind())) {
            DynamicObject ref = obj.getDynamicObject(head);
            if ("id".equals(rest)) {
                result.add(ref == null ? 0L : ref.getPkValue());
            } else if (ref == null) {
                result.add(null);
            } else {
                result.addAll(values(ref, rest, null, null));
            }
        } else if (rest != null) {
            throw new IllegalArgumentException("entity " + obj.getDataEntityType().getName() + " has no path " + path);
        } else {
            Object v = obj.get(head);
            boolean ref = p instanceof FieldProp && "ref".equals(((FieldProp) p).getKind());
            result.add(ref && v == null ? 0L : v);
        }
        return result;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The schema type of the field a path ends at. */
    private static String spec(DynamicObjectType type, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        IDataEntityProperty p = type.getProperty(head);
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + head);
        }
        if (dot < 0) {
            return p instanceof FieldProp ? ((FieldProp) p).getSpec() : "text";
        }
        String rest = path.substring(dot + 1);
        if (p instanceof EntryProp) {
            return spec(((EntryProp) p).getDynamicCollectionItemPropertyType(), rest);
        }
        return "id".equals(rest) ? "long" : spec(EntityMetadataCache.getDataEntityType(((FieldProp) p).getArg()), rest);
    }

    /** The entity type cut down to the selected fields and entry fields (id and seq always kept). */
    private static DynamicObjectType selectedType(MainEntityType type, String select) {
        List<String> items = items(select);
        if (items.isEmpty()) {
            return type;
        }
        Map<String, List<String>> chosen = new LinkedHashMap<>();
        for (String item : items) {
            String[] path = qualify(type, item).split("\\.", 2);
            IDataEntityProperty p = type.getProperty(path[0]);
            if (p == null && path[0].endsWith("_id")) {
                path[0] = path[0].substring(0, path[0].length() - 3);
                p = type.getProperty(path[0]);
            }
            if (p == null) {
                throw new IllegalArgumentException("entity " + type.getName() + " has no property " + path[0]);
            }
            List<String> sub = chosen.computeIfAbsent(path[0], k -> new ArrayList<>());
            if (p instanceof EntryProp) {
                sub.add(path.length > 1 ? path[1] : "*");
            }
        }
        MainEntityType result = new MainEntityType(type.getName());
        for (IDataEntityProperty p : type.getProperties()) {
            List<String> sub = chosen.get(p.getName());
            if (p.getName().equals("id")) {
                result.addProperty(p);
            } else if (sub != null && p instanceof EntryProp && !sub.contains("*")) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectType subRow = new DynamicObjectType(rowType.getName());
                for (IDataEntityProperty rp : rowType.getProperties()) {
                    if (rp.getName().equals("id") || rp.getName().equals("seq") || sub.contains(rp.getName())) {
                        subRow.addProperty(rp);
                    }
                }
                result.addProperty(new EntryProp(subRow));
            } else if (sub != null) {
                result.addProperty(p);
            }
        }
        return result;
    }

    /** A bare entry field name ("goodsname") as its path ("items.goodsname"), as the platform allows. */
    private static String qualify(DynamicObjectType type, String path) {
        String head = path.split("\\.", 2)[0];
        if (type.getProperty(head) == null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp
                    && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(head) != null) {
                    return p.getName() + "." + path;
                }
            }
        }
        return path;
    }

    private static List<String> items(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
