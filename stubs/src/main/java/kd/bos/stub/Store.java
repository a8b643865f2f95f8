// Stand-in for the host platform (kd.bos): the in-memory store, one table per entity, kept in a data folder.
package kd.bos.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * The data folder holds one file {@code <entity>.json} per entity (a JSON array of records: id, fields,
 * references by id, entries as arrays of rows with id and seq) and {@code context.json} (userId, orgId,
 * tenantId, accountId, ...), and botp_links.json, the links that pushes made. A save writes the entity's file back.
 */
public final class Store {

    private static Path dir;
    private static JSONObject context = new JSONObject();
    /** File contents as read at open, for the entities not yet used. */
    private static final Map<String, JSONArray> files = new HashMap<>();
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static long lastId = 100000L;
    /** The file of the push links: [{source, sourceId, target, targetId}]. */
    private static final String LINKS = "botp_links";

    private Store() {
    }

    /** Loads the data folder: the entity files and context.json. */
    public static synchronized void open(Path dataDir) {
        dir = dataDir;
        files.clear();
        tables = new HashMap<>();
        context = new JSONObject();
        lastId = 100000L;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dataDir, "*.json")) {
            for (Path path : paths) {
                String name = path.getFileName().toString().replaceAll("\\.json$", "");
                Object content = JSON.parse(new String(Files.readAllBytes(path), StandardCharsets.UTF_8),
                    Feature.OrderedField);
                if ("context".equals(name) && content instanceof JSONObject) {
                    context = (JSONObject) content;
                } else if (content instanceof JSONArray) {
                    files.put(name, (JSONArray) content);
                    lastId = Math.max(lastId, maxId(content));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        kd.bos.cache.CacheFactory.getCommonCacheFactory().open(dataDir);
    }

    public static synchronized Path dataDir() {
        return dir;
    }

    /** The contents of context.json. */
    public static synchronized JSONObject context() {
        return context;
    }

    public static synchronized long newId() {
        return ++lastId;
    }

    /** The stored records of an entity, in file order (not copies: read them, never change them). */
    public static synchronized List<DynamicObject> records(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** A JSON object read from the classpath (UTF-8), or null when there is none. */
    public static JSONObject classpathJson(String path) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject loadById(String entity, Object id) {
        Long key = Values.toLong(id);
        DynamicObject stored = key == null ? null : table(entity).get(key);
        return stored == null ? null : copy(stored, EntityMetadataCache.getDataEntityType(entity));
    }

    /** Saves the objects (new ids for new records and rows, set on the objects) and writes their files. */
    public static synchronized void save(DynamicObject[] objects) {
        Set<String> changed = new HashSet<>();
        for (DynamicObject obj : objects) {
            String entity = obj.getDataEntityType().getName();
            MainEntityType full = EntityMetadataCache.getDataEntityType(entity);
            if (Values.toLong(obj.getPkValue()) == null || Values.toLong(obj.getPkValue()) == 0L) {
                obj.set("id", newId());
            }
            Map<Long, DynamicObject> table = table(entity);
            DynamicObject stored = table.get(Values.toLong(obj.getPkValue()));
            table.put(Values.toLong(obj.getPkValue()), merge(stored, obj, full));
            changed.add(entity);
        }
        changed.forEach(Store::write);
    }

    public static synchronized int delete(String entity, Collection<?> ids) {
        int count = 0;
        for (Object id : ids) {
            if (table(entity).remove(Values.toLong(id)) != null) {
                count++;
            }
        }
        write(entity);
        return count;
    }

    /** Records that a push made the target record from the source record (the host's conversion tracker). */
    public static synchronized void link(String source, Object sourceId, String target, Object targetId) {
        JSONObject link = new JSONObject(true);
        link.put("source", source);
        link.put("sourceId", Values.toLong(sourceId));
        link.put("target", target);
        link.put("targetId", Values.toLong(targetId));
        files.computeIfAbsent(LINKS, k -> new JSONArray()).add(link);
        write(LINKS);
    }

    /** The ids of the records pushed from the given source records that still exist, by target entity. */
    public static synchronized Map<String, HashSet<Long>> targets(String source, Collection<Long> sourceIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Object item : files.getOrDefault(LINKS, new JSONArray())) {
            JSONObject link = (JSONObject) item;
            if (source.equals(link.getString("source")) && sourceIds.contains(link.getLong("sourceId"))
                && table(link.getString("target")).containsKey(link.getLong("targetId"))) {
                targets.computeIfAbsent(link.getString("target"), k -> new HashSet<>()).add(link.getLong("targetId"));
            }
        }
        return targets;
    }

    /** The state of every table, for a rollback. */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Set<String> entities = new HashSet<>(tables.keySet());
        tables = new HashMap<>();
        ((Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot)
            .forEach((entity, table) -> tables.put(entity, new LinkedHashMap<>(table)));
        entities.forEach(Store::write);
    }

    /** A deep copy of the object as the given type (fields of the type that the object lacks keep their initial values). */
    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject dst = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (src.getDataEntityType().getProperty(p.getName()) == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                for (DynamicObject row : src.getDynamicObjectCollection(p.getName())) {
                    dst.getDynamicObjectCollection(p.getName()).add(copy(row, rowType));
                }
            } else {
                dst.set(p.getName(), src.get(p.getName()));
            }
        }
        return dst;
    }

    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toJson(row));
                }
                v = rows;
            } else if (v instanceof java.util.Date) {
                v = Values.formatDate((java.util.Date) v);
            }
            if (v != null) {
                json.put(p.getName(), v);
            }
        }
        return json;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        LinkedHashMap<Long, DynamicObject> table = tables.get(entity);
        if (table == null) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            table = new LinkedHashMap<>();
            JSONArray raw = files.get(entity);
            if (raw != null) {
                for (Object rec : raw) {
                    DynamicObject obj = fromJson((JSONObject) rec, type);
                    table.put(Values.toLong(obj.getPkValue()), obj);
                }
            }
            tables.put(entity, table);
        }
        return table;
    }

    private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(field.getKey());
            if (p == null) {
                throw new IllegalStateException(type.getName() + ": the field " + field.getKey()
                    + " of the data file is not in the schema");
            }
            if (p instanceof EntryProp) {
                for (Object row : (JSONArray) field.getValue()) {
                    obj.getDynamicObjectCollection(p.getName())
                        .add(fromJson((JSONObject) row, ((EntryProp) p).getDynamicCollectionItemPropertyType()));
                }
            } else if (field.getValue() != null) {
                obj.set(p.getName(), field.getValue());
            }
        }
        return obj;
    }

    /** The stored record with the fields and rows of the saved object laid over it. */
    private static DynamicObject merge(DynamicObject stored, DynamicObject obj, DynamicObjectType full) {
        DynamicObject target = stored == null ? new DynamicObject(full) : copy(stored, full);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            IDataEntityProperty fp = full.getProperty(p.getName());
            if (fp instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) fp).getDynamicCollectionItemPropertyType();
                Map<Long, DynamicObject> oldRows = new HashMap<>();
                for (DynamicObject row : target.getDynamicObjectCollection(p.getName())) {
                    oldRows.put(Values.toLong(row.getPkValue()), row);
                }
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                rows.clear();
                DynamicObjectCollection newRows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < newRows.size(); i++) {
                    DynamicObject row = newRows.get(i);
                    if (Values.toLong(row.getPkValue()) == null || Values.toLong(row.getPkValue()) == 0L) {
                        row.set("id", newId());
                    }
                    if (row.get("seq") == null && !oldRows.containsKey(Values.toLong(row.getPkValue()))) {
                        row.set("seq", i + 1);
                    }
                    DynamicObject old = oldRows.get(Values.toLong(row.getPkValue()));
                    rows.add(merge(old, row, rowType));
                }
            } else if (fp != null) {
                target.set(p.getName(), obj.get(p.getName()));
            }
        }
        return target;
    }

    private static void write(String entity) {
        if (dir == null) {
            return;
        }
        JSONArray content = files.get(entity);
        if (tables.containsKey(entity)) {
            content = new JSONArray();
            for (DynamicObject obj : tables.get(entity).values()) {
                content.add(toJson(obj));
            }
        }
        try {
            Files.write(dir.resolve(entity + ".json"), JSON.toJSONString(content == null ? new JSONArray() : content,
                SerializerFeature.PrettyFormat, SerializerFeature.WriteBigDecimalAsPlain).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long maxId(Object content) {
        long max = 0;
        if (content instanceof JSONArray) {
            for (Object item : (JSONArray) content) {
                max = Math.max(max, maxId(item));
            }
        } else if (content instanceof JSONObject) {
            for (Map.Entry<String, Object> field : ((JSONObject) content).entrySet()) {
                if ("id".equals(field.getKey()) && field.getValue() instanceof Number) {
                    max = Math.max(max, ((Number) field.getValue()).longValue());
                } else if (field.getValue() instanceof JSONArray) {
                    max = Math.max(max, maxId(field.getValue()));
                }
            }
        }
        return max;
    }
}
