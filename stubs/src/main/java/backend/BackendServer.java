// Stand-in for the app's backend (written from the app's callers): the HTTP side. It checks the
// sign, parses the three request forms the app uses, stores uploads and serves files, the APK,
// the web pages and the staff endpoints. The actions themselves live in BackendState.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class BackendServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String host;
    private final File filesDir;
    private final JsonObject data;
    private final BackendState state;
    private final List<String> log = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();

    private BackendServer(String host, int port) throws IOException {
        this.host = host;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        File file = new File(System.getProperty("backend.data", "stubs/backend-data.json"));
        filesDir = new File(file.getAbsoluteFile().getParentFile(), "files");
        // "{base}" in the data file becomes this server's base URL, so every image URL is absolute.
        data = JsonParser.parseString(Files.readString(file.toPath()).replace("{base}", baseUrl())).getAsJsonObject();
        state = new BackendState(this, data);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    /** Starts a server; port 0 picks a free port. */
    public static BackendServer start(String host, int port) {
        try {
            BackendServer s = new BackendServer(host, port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://" + host + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println(s.baseUrl());
    }

    synchronized void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = fields(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                if (path.equals("/app/1_0")) {
                    app(ex, query, body);
                } else if (path.equals("/staff/log")) {
                    send(ex, 200, "text/plain; charset=utf-8", String.join("\n", log).getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/staff/")) {
                    json(ex, state.staff(path.substring(7), query));
                } else if (path.startsWith("/files/")) {
                    file(ex, path.substring(7));
                } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
                    File apk = new File(System.getProperty("backend.apk", "target/resources.ap_"));
                    if (apk.isFile()) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                    else send(ex, 404, "text/plain", new byte[0]);
                } else if (path.startsWith("/apis/")) {
                    page(ex, path.startsWith("/apis/webview_term/") ? query.get("page")
                            : path.startsWith("/apis/webview_notice/") ? "notice" : "banner");
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            }
        } finally {
            ex.close();
        }
    }

    // Form POSTs carry URL-encoded fields in the body; GETs and multipart uploads carry them in the
    // query string.
    private void app(HttpExchange ex, Map<String, String> p, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        boolean multipart = type != null && type.startsWith("multipart/");
        if (!multipart) p.putAll(fields(new String(body, StandardCharsets.UTF_8)));
        String action = p.getOrDefault("action", "");
        String sign = md5("key=" + data.get("app_key").getAsString() + "&randstr=" + p.get("randstr") + "&timestamp=" + p.get("timestamp"));
        if (!sign.equals(p.get("sign"))) json(ex, BackendState.map("success", false, "error_code", 2));
        else if (action.startsWith("upload/")) json(ex, upload(p, multipart ? filePart(type, body) : null));
        else json(ex, state.action(action, p));
    }

    private Object upload(Map<String, String> p, byte[] content) {
        if (state.member(p.get("token")) == null) return BackendState.map("success", false, "error_code", 4, "error_desc", "");
        if (content == null) return BackendState.map("success", false, "error_code", 1000, "error_desc", "請選擇要上傳的文件");
        String ext = p.getOrDefault("file_ext", "");
        if (!ext.matches("\\.[A-Za-z0-9]{1,5}")) ext = p.get("action").equals("upload/video") ? ".mp4" : ".jpg";
        String name = "upload-" + (uploads.size() + 1) + ext;
        uploads.put(name, content);
        return BackendState.ok(BackendState.map("path", baseUrl() + "/files/" + name));
    }

    private static byte[] filePart(String type, byte[] body) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps bytes one to one, so the part content survives the round trip.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int i = part.indexOf("\r\n\r\n");
            if (i < 0 || !part.substring(0, i).contains("name=\"file\"")) continue;
            String content = part.substring(i + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private void file(HttpExchange ex, String name) throws IOException {
        byte[] bytes = uploads.get(name);
        File f = new File(filesDir, name);
        if (bytes == null && name.matches("[\\w.-]+") && f.isFile()) bytes = Files.readAllBytes(f.toPath());
        if (bytes == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        send(ex, 200, ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg"
                : ext.equals("mp4") ? "video/mp4" : "application/octet-stream", bytes);
    }

    private void page(HttpExchange ex, String key) throws IOException {
        JsonObject pages = data.getAsJsonObject("pages");
        if (key == null || !pages.has(key)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String title = pages.getAsJsonObject(key).get("title").getAsString();
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + pages.getAsJsonObject(key).get("content").getAsString() + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** Splits k=v&k=v at each & and the first =, and decodes both. */
    private static Map<String, String> fields(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
