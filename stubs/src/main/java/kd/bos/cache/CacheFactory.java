// Stand-in for the host platform (kd.bos): hands out the shared caches, one per region. As the host's distributed
// cache outlives one request, the entries outlive one run: Store.open reads them from cache.json of the data folder
// ({region: {key: {value, expiry in milliseconds}}}), and each change writes that file back.
package kd.bos.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private JSONObject regions = new JSONObject(true);
    /** The file of the data folder, none before a store is opened. */
    private Path file;

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(this, region);
    }

    /** Takes the entries kept in the data folder (none where it has no cache.json). */
    public synchronized void open(Path dataDir) {
        file = dataDir.resolve("cache.json");
        try {
            regions = Files.exists(file) ? JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8),
                Feature.OrderedField) : new JSONObject(true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entries of a region, which its cache changes in place and then writes. */
    synchronized JSONObject entries(String region) {
        if (regions.getJSONObject(region) == null) {
            regions.put(region, new JSONObject(true));
        }
        return regions.getJSONObject(region);
    }

    synchronized void write() {
        if (file == null) {
            return;
        }
        try {
            Files.write(file, JSON.toJSONString(regions, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
