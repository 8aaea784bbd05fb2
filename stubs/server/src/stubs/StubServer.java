// Stand-in for the app's backend (the music API, the OTT API, the file host and the page's data
// collection hosts), which can't be had. The app reaches it through the JVM's proxy settings
// (http.proxyHost, http.proxyPort), so it reads host and path from the absolute request URI.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    /** A request as it arrived. */
    public static class Exchange {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final String signature;
        public final String body;

        Exchange(String method, String host, String path, Map<String, String> params, String signature, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = params;
            this.signature = signature;
            this.body = body;
        }
    }

    private static final Gson GSON = new Gson();

    private final File dataDir;
    private final HttpServer server;
    private final List<Exchange> exchanges = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final List<String> tickets = new ArrayList<>();
    private final List<JsonObject> keyInfos = new ArrayList<>();
    private final AtomicInteger orders = new AtomicInteger();

    public StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request so far, in order. */
    public List<Exchange> exchanges() {
        synchronized (exchanges) {
            return new ArrayList<>(exchanges);
        }
    }

    public synchronized List<String> tickets() {
        return new ArrayList<>(tickets);
    }

    public synchronized List<JsonObject> keyInfos() {
        return new ArrayList<>(keyInfos);
    }

    private void handle(HttpExchange http) throws IOException {
        try {
            String body = read(http.getRequestBody());
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(http.getRequestURI().getRawQuery(), params);
            String type = http.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            String path = http.getRequestURI().getPath();
            exchanges.add(new Exchange(http.getRequestMethod(), http.getRequestURI().getHost(), path, params,
                    http.getRequestHeaders().getFirst("signature"), body));
            if (path.startsWith("/files/")) {
                File file = new File(new File(dataDir, "files"), path.substring("/files/".length()));
                if (file.isFile()) {
                    send(http, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    send(http, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            JsonObject result = answer(path, params, body);
            if (result == null) {
                send(http, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                send(http, 200, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(http, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The Result JSON of a DataService call, or null for anything else. */
    private synchronized JsonObject answer(String path, Map<String, String> params, String body) throws Exception {
        if (path.endsWith("/device/register")) {
            // 1: a new device, 2: a known one
            return result(devices.put(params.get("deviceId"), params.get("channelId")) == null ? 1 : 2, null);
        } else if (path.endsWith("/order/info")) {
            return orderInfo(params);
        } else if (path.endsWith("/wechat/ticket")) {
            String ticket = UUID.randomUUID().toString().replace("-", "");
            tickets.add(ticket);
            return result(1, GSON.toJsonTree(ticket));
        } else if (path.endsWith("/wechat/login")) {
            String code = params.get("code");
            if (code == null || code.isEmpty()) {
                return result(-1, null);
            }
            JsonObject account = accounts.get(code);
            if (account == null) {
                int number = accounts.size() + 1;
                account = new JsonObject();
                account.addProperty("userId", "wx" + number);
                account.addProperty("nickName", "WeChat user " + number);
                account.addProperty("headImgUrl", "http://music-api.example/avatar/" + number + ".png");
                accounts.put(code, account);
            }
            return result(1, account);
        } else if (path.endsWith("/keyinfo/upload")) {
            keyInfos.add(GSON.fromJson(body, JsonObject.class));
            return result(keyInfos.size(), null);
        } else if (path.endsWith("/upgrade/info")) {
            return upgradeInfo(params.get("version"));
        }
        return null;
    }

    private JsonObject orderInfo(Map<String, String> params) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, "products.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] row = line.split("\t");
            if (line.startsWith("#") || row.length < 6 || !row[0].equals(params.get("pid"))) {
                continue;
            }
            JsonObject order = new JsonObject();
            order.addProperty("PID", row[0]);
            order.addProperty("Pname", row[1]);
            order.addProperty("Pprice", row[2]);
            order.addProperty("Pdesc", row[3]);
            order.addProperty("Pchannel", row[4]);
            order.addProperty("order", "TV" + System.currentTimeMillis() + orders.incrementAndGet());
            order.addProperty("extra", params.get("dbCode"));
            order.addProperty("isContract", row[5]);
            return result(1, order);
        }
        return result(-1, null);
    }

    private JsonObject upgradeInfo(String askedVersion) throws Exception {
        Properties latest = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "upgrade.properties"))) {
            latest.load(in);
        }
        String latestVersion = latest.getProperty("latestVersion");
        File file = new File(new File(dataDir, "files"), latest.getProperty("file"));
        JsonObject info = new JsonObject();
        info.addProperty("latestVersion", latestVersion);
        info.addProperty("forceUpdate", Boolean.parseBoolean(latest.getProperty("forceUpdate")));
        info.addProperty("description", latest.getProperty("description"));
        info.addProperty("url", file.getName());
        info.addProperty("md5", md5(Files.readAllBytes(file.toPath())));
        info.addProperty("needUpdate", compareVersions(latestVersion, askedVersion) > 0);
        return result(1, info);
    }

    /** Compares "x.y.z.channel" versions by their numbers, the channel left out. */
    private static int compareVersions(String a, String b) {
        String[] left = a.substring(0, a.lastIndexOf('.')).split("\\.");
        String[] right = b.substring(0, b.lastIndexOf('.')).split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static JsonObject result(int code, Object content) {
        JsonObject result = new JsonObject();
        result.addProperty("result", code);
        if (content != null) {
            result.add("content", GSON.toJsonTree(content));
        }
        return result;
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange http, int status, String type, byte[] body) throws IOException {
        http.getResponseHeaders().set("Content-Type", type);
        http.sendResponseHeaders(status, body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }
}
