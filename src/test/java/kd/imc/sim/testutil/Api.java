package kd.imc.sim.testutil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.stub.Store;
import kd.imc.sim.formplugin.openapi.OpenApiController;
import kd.imc.sim.formplugin.openapi.OpenApiPlugin;
import kd.imc.sim.formplugin.openapi.dto.OpenApiV2RequestDTO;
import replacement.Replacements;

/** Seeds a data folder and calls the web API as the host does. */
public final class Api {

    /** A business system that OpenApiPlugin does not check: its data is plain Base64. */
    public static final String BASE64_SYSTEM = OpenApiPlugin.KINGDEE_CLOUD;

    private Api() {
    }

    /**
     * Opens a new data folder holding the given entities: pairs of entity name and JSON array text,
     * beside a context.json for user 1 in org 1.
     */
    public static Path seed(Path dir, String... entityAndJson) {
        try {
            Files.write(dir.resolve("context.json"),
                    "{\"userId\":\"1\",\"orgId\":1,\"tenantId\":\"t1\",\"accountId\":\"a1\"}".getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < entityAndJson.length; i += 2) {
                Files.write(dir.resolve(entityAndJson[i] + ".json"), entityAndJson[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Store.open(dir);
        return dir;
    }

    /**
     * Starts the replacement servers on free loopback ports, with the replacements' data of
     * examples/data/replacement copied into the folder. Stop them with Replacements.stop().
     */
    public static void startOutside(Path dir) {
        try (Stream<Path> files = Files.list(Paths.get("examples/data/replacement"))) {
            Files.createDirectories(dir.resolve("replacement"));
            for (Object f : files.toArray()) {
                Path file = (Path) f;
                Files.copy(file, dir.resolve("replacement").resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Replacements.start(dir);
    }

    /** Posts a request with the data already in its transport form. */
    public static CustomApiResult<String> post(String interfaceCode, String businessSystemCode, String data) {
        OpenApiV2RequestDTO request = new OpenApiV2RequestDTO();
        request.setRequestId("test");
        request.setInterfaceCode(interfaceCode);
        request.setBusinessSystemCode(businessSystemCode);
        request.setData(data);
        return new OpenApiController().doBusiness(request);
    }

    /** Posts plain JSON data through the Base64 path. */
    public static CustomApiResult<String> call(String interfaceCode, String json) {
        return post(interfaceCode, BASE64_SYSTEM, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The answer's data, decoded from Base64. */
    public static String data(CustomApiResult<String> result) {
        String data = result.getData();
        return data == null || data.isEmpty() ? data : new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }

    /** What the data folder holds of an entity, as written back by the saves. */
    public static JSONArray records(Path dir, String entity) {
        try {
            Path file = dir.resolve(entity + ".json");
            return Files.exists(file) ? JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the launcher's form mode on the data folder ({@code form --data DIR FORMID PLUGIN EVENT...})
     * and answers what it printed.
     */
    public static String form(Path dir, String formId, Class<?> plugin, String... events) {
        String[] args = new String[events.length + 4];
        args[0] = "--data";
        args[1] = dir.toString();
        args[2] = formId;
        args[3] = plugin.getName();
        System.arraycopy(events, 0, args, 4, events.length);
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        try {
            System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
            launcher.FormRunner.main(args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
        }
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }
}
