// Stand-in for the app's backend (not to be had here): app settings by package, the ideas list
// and the files they name, on 127.0.0.1.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend: answers app_data and ideas from dir/data.json (read at each
 * request) and serves dir/files/ under /files/, on 127.0.0.1 only.
 */
public class AppServer {

    private final int port;
    private final File dir;
    private HttpServer server;
    private ExecutorService executor;

    public AppServer(int port, File dir) {
        this.port = port;
        this.dir = dir;
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new RuntimeException("Cannot bind 127.0.0.1:" + port, e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8790;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server");
        AppServer appServer = new AppServer(port, dir);
        appServer.start();
        System.out.println("AppServer on " + appServer.baseUrl());
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (method.equals("POST") && (path.equals("/app_data") || path.equals("/ideas"))) {
                JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
                Map<String, String> params = params(ex);
                JsonObject out = path.equals("/app_data") ? appData(data, params) : ideas(data, params);
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                File root = new File(dir, "files").getCanonicalFile();
                File file = new File(root, path.substring("/files/".length())).getCanonicalFile();
                if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
                    notFound(ex);
                } else {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject appData(JsonObject data, Map<String, String> params) {
        JsonObject app = findApp(data, params);
        if (app == null) {
            return status(0, "Unknown package");
        }
        app = (JsonObject) withBase(app.deepCopy());
        int versionCode = toInt(params.get("version_code"));
        int updateMode = app.has("update_mode") ? app.remove("update_mode").getAsInt() : 0;
        int current = app.has("current_app_version") ? app.get("current_app_version").getAsInt() : 0;
        if (app.has("meta_data") && !app.get("meta_data").isJsonPrimitive()) {
            app.addProperty("meta_data", new Gson().toJson(app.get("meta_data")));
        }
        JsonObject out = status(1, "Success");
        for (Map.Entry<String, JsonElement> entry : app.entrySet()) {
            out.add(entry.getKey(), entry.getValue());
        }
        out.addProperty("is_update", versionCode < current ? updateMode : 0);
        return out;
    }

    private JsonObject ideas(JsonObject data, Map<String, String> params) {
        if (findApp(data, params) == null) {
            return status(0, "Unknown package");
        }
        JsonArray list = data.has("ideas") ? (JsonArray) withBase(data.getAsJsonArray("ideas").deepCopy()) : new JsonArray();
        JsonObject out = status(1, "Success");
        out.addProperty("total_count", String.valueOf(list.size()));
        out.add("data", list);
        return out;
    }

    private static JsonObject findApp(JsonObject data, Map<String, String> params) {
        String pkg = params.get("package_name");
        JsonObject apps = data.getAsJsonObject("apps");
        return pkg == null || apps == null || !apps.has(pkg) ? null : apps.getAsJsonObject(pkg);
    }

    private static JsonObject status(int code, String msg) {
        JsonObject out = new JsonObject();
        out.addProperty("statuscode", code);
        out.addProperty("msg", msg);
        return out;
    }

    private JsonElement withBase(JsonElement e) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(e.getAsString().replace("{base}", baseUrl()));
        } else if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, withBase(array.get(i)));
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                entry.setValue(withBase(entry.getValue()));
            }
        }
        return e;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (n.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
