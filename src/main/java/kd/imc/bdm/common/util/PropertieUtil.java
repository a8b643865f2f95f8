/*
 * Produces the comma-separated field list for an entity from a JSON resource
 * metadata/<entity>.json on the classpath, caching the result per entity and entry flag. The list
 * starts with id and continues with every key of the fields object. When entries are wanted, each
 * entry then adds its id, its seq and its own fields, each prefixed with the entry name.
 */
package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 按实体元数据拼出全部字段，供 load/query 的字段列表使用
 */
public class PropertieUtil {

    /**
     * The key is the entity name, "#" and the flag, so the header-only list and the full list are
     * cached separately. Entries never expire.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    /**
     * 实体全部字段（含分录字段）
     */
    public static String getAllPropertiesSplitByComma(String entityName) {
        return getAllPropertiesSplitByComma(entityName, true);
    }

    /**
     * @param containEntry 为true时包含分录字段（分录名.字段名）
     */
    public static String getAllPropertiesSplitByComma(String entityName, boolean containEntry) {
        // build runs only for a missing key. If it throws, nothing is cached, so the next call
        // tries again.
        return CACHE.computeIfAbsent(entityName + "#" + containEntry, k -> build(entityName, containEntry));
    }

    private static String build(String entityName, boolean containEntry) {
        JSONObject meta = readMetadata(entityName);
        List<String> fields = new ArrayList<>();
        fields.add("id");
        JSONObject head = meta.getJSONObject("fields");
        if (head != null) {
            fields.addAll(head.keySet());
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (containEntry && entries != null) {
            // For example, an entry named items with a field price adds
            // items.id,items.seq,items.price after the header fields.
            for (String entry : entries.keySet()) {
                fields.add(entry + ".id");
                fields.add(entry + ".seq");
                for (String field : entries.getJSONObject(entry).keySet()) {
                    fields.add(entry + "." + field);
                }
            }
        }
        return String.join(",", fields);
    }

    private static JSONObject readMetadata(String entityName) {
        // The class loader resolves the name from the classpath root, with no leading slash.
        try (InputStream in = PropertieUtil.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".json")) {
            if (in == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("实体%s的元数据不存在", "PropertieUtil_0",
                        "imc-bdm-common", new Object[0]), entityName));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // OrderedField keeps the JSON key order, so fields appear in the order they are
            // written in the metadata.
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            // A read error becomes a KDBizException that carries only the original message.
            throw new KDBizException(e.getMessage());
        }
    }
}
