// Stand-in for the host program's launcher: does the host's part of starting the module and no more.
//   serve --data DIR [--port N]   loads the store, starts the replacement servers and serves the
//                                 @ApiController classes on loopback:
//                                 POST /<controller value>/<mapping>/<post mapping>, JSON in and out.
//   form --data DIR FORMID PLUGINCLASS [EVENT ...]   opens a form or list with its plug-in (FormRunner).
package launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.stub.Dispatched;
import kd.bos.stub.Store;

public class Launcher {

    /** The package whose classes are searched for @ApiController. */
    private static final String API_PACKAGE = "kd/imc";

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "form".equals(args[0])) {
            String[] rest = new String[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            Class.forName("launcher.FormRunner").getMethod("main", String[].class).invoke(null, (Object) rest);
            return;
        }
        if (args.length == 0 || !"serve".equals(args[0])) {
            System.err.println("usage: serve --data DIR [--port N] | form --data DIR FORMID PLUGINCLASS [EVENT ...]");
            System.exit(2);
        }
        String data = null;
        int port = 8090;
        for (int i = 1; i + 1 < args.length; i += 2) {
            if ("--data".equals(args[i])) {
                data = args[i + 1];
            } else if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        if (data == null) {
            System.err.println("serve needs --data DIR");
            System.exit(2);
        }
        HttpServer server = serve(Paths.get(data), port);
        System.out.println("serving on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Opens the store of the data folder, starts the replacement servers and serves the API controllers. */
    public static HttpServer serve(Path dataDir, int port) throws Exception {
        Store.open(dataDir);
        Class.forName("replacement.Replacements").getMethod("start", Path.class).invoke(null, dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (Map.Entry<String, Method> route : routes().entrySet()) {
            Method method = route.getValue();
            server.createContext(route.getKey(), exchange -> handle(exchange, method));
            System.out.println("POST " + route.getKey() + " -> " + method.getDeclaringClass().getName() + "." + method.getName());
        }
        server.start();
        return server;
    }

    /** The routes of every @ApiController class: /controller/mapping/postmapping to its method. */
    static Map<String, Method> routes() throws Exception {
        Map<String, Method> routes = new LinkedHashMap<>();
        for (Class<?> clazz : controllers()) {
            String base = "/" + clazz.getAnnotation(ApiController.class).value();
            ApiMapping mapping = clazz.getAnnotation(ApiMapping.class);
            if (mapping != null) {
                base += "/" + mapping.value();
            }
            for (Method method : clazz.getMethods()) {
                ApiPostMapping post = method.getAnnotation(ApiPostMapping.class);
                if (post != null) {
                    routes.put(base + "/" + post.value().replaceFirst("^/", ""), method);
                }
            }
        }
        return routes;
    }

    private static List<Class<?>> controllers() throws Exception {
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = Launcher.class.getClassLoader();
        for (URL url : java.util.Collections.list(loader.getResources(API_PACKAGE))) {
            if (!"file".equals(url.getProtocol())) {
                continue;
            }
            Path root = new File(url.toURI()).toPath().getParent().getParent();
            try (Stream<Path> files = Files.walk(root.resolve(API_PACKAGE))) {
                for (Object f : files.filter(p -> p.toString().endsWith(".class")).toArray()) {
                    String name = root.relativize((Path) f).toString().replace(File.separatorChar, '.');
                    Class<?> clazz = Class.forName(name.substring(0, name.length() - 6), false, loader);
                    if (clazz.isAnnotationPresent(ApiController.class)) {
                        found.add(clazz);
                    }
                }
            }
        }
        return found;
    }

    private static void handle(HttpExchange exchange, Method method) throws IOException {
        byte[] answer;
        int status = 200;
        int dispatched = Dispatched.list().size();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Object[] params = new Object[method.getParameterCount()];
            Parameter[] parameters = method.getParameters();
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].isAnnotationPresent(ApiRequestBody.class)) {
                    params[i] = JSON.parseObject(body, parameters[i].getParameterizedType());
                }
            }
            Object controller = method.getDeclaringClass().getDeclaredConstructor().newInstance();
            answer = JSON.toJSONString(method.invoke(controller, params)).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            status = 500;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("status", false);
            error.put("message", String.valueOf(cause));
            answer = JSON.toJSONString(error).getBytes(StandardCharsets.UTF_8);
        }
        List<String> calls = Dispatched.list();
        for (String call : calls.subList(dispatched, calls.size())) {
            System.out.println("dispatched: " + call);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
