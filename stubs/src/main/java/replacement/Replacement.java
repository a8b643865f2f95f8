// Replacement servers of outside systems: the common part. Each replacement keeps its data in one JSON
// file under <data folder>/replacement/, loads it at start and writes it back after each change, and
// answers POSTed JSON under the path of the URL that its setting holds.
package replacement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public abstract class Replacement implements HttpHandler {

    protected final Path file;

    protected final JSONObject data;

    protected Replacement(Path dataDir, String fileName) {
        this.file = dataDir.resolve("replacement").resolve(fileName);
        try {
            this.data = Files.exists(file)
                    ? JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                    : new JSONObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Answers one request: path is what follows the replacement's base path, query the parsed query string. */
    protected abstract JSONObject answer(String path, Map<String, String> query, JSONObject body);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject result;
        int status = 200;
        try {
            String base = exchange.getHttpContext().getPath();
            String path = exchange.getRequestURI().getPath().substring(base.length());
            path = path.startsWith("/") ? path.substring(1) : path;
            String text = read(exchange.getRequestBody());
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
            synchronized (this) {
                result = answer(path, query(exchange.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException e) {
            status = 400;
            result = new JSONObject();
            result.put("errcode", "9999");
            result.put("description", String.valueOf(e.getMessage()));
        }
        byte[] bytes = JSON.toJSONString(result, SerializerFeature.WriteBigDecimalAsPlain).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Writes the data back to its file. */
    protected void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, JSON.toJSONString(data, SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteBigDecimalAsPlain).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected JSONArray list(String name) {
        JSONArray list = data.getJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            data.put(name, list);
        }
        return list;
    }

    /** The next number of the named counter, kept in the data. */
    protected long next(String counter) {
        JSONObject counters = data.getJSONObject("counters");
        if (counters == null) {
            counters = new JSONObject();
            data.put("counters", counters);
        }
        long value = counters.getLongValue(counter) + 1;
        counters.put(counter, value);
        return value;
    }

    protected static JSONObject find(JSONArray list, String field, String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.getJSONObject(i).getString(field))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    protected static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    protected static BigDecimal amount(JSONObject obj, String field) {
        BigDecimal value = obj.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        map.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
