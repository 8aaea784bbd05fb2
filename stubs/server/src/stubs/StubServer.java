// Stand-in for the app's backend (the music API, the OTT API, the file host and the page's data
// collection hosts), which can't be had. The app reaches it through the JVM's proxy settings
// (http.proxyHost, http.proxyPort), so it reads host and path from the absolute request URI.
// https URLs come through the https proxy port (https.proxyHost, https.proxyPort) as a CONNECT
// tunnel to the TLS side, whose certificate for the hosts is in data/tls.p12 (password
// "stubpass"); there the host comes from the Host header.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** A request as it arrived. */
    public static class Exchange {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> params;
        public final String signature;
        public final String body;
        /** Whether it came through the TLS side. */
        public final boolean secure;

        Exchange(String method, String host, String path, Map<String, String> params, String signature, String body,
                 boolean secure) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.params = params;
            this.signature = signature;
            this.body = body;
            this.secure = secure;
        }
    }

    private static final Gson GSON = new Gson();

    private final File dataDir;
    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnels;
    private final List<Exchange> exchanges = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, JsonObject> accounts = new HashMap<>();
    private final List<String> tickets = new ArrayList<>();
    private final List<JsonObject> keyInfos = new ArrayList<>();
    private final AtomicInteger orders = new AtomicInteger();

    public StubServer(int port, File dataDir) throws IOException, GeneralSecurityException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        tlsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dataDir, "tls.p12"))));
        tlsServer.createContext("/", this::handle);
        tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts both sides and returns the http proxy port; {@link #httpsProxyPort} is the other. */
    public int start() {
        server.start();
        tlsServer.start();
        Thread acceptor = new Thread(this::acceptTunnels, "stub-tunnels");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getAddress().getPort();
    }

    public int httpsProxyPort() {
        return tunnels.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnels.close();
        } catch (IOException ignored) {
        }
    }

    private static SSLContext sslContext(File keyStoreFile) throws IOException, GeneralSecurityException {
        char[] password = "stubpass".toCharArray();
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        }
    }

    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            try {
                Socket client = tunnels.accept();
                new Thread(() -> tunnel(client), "stub-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers a CONNECT, whatever host it names, and pipes the tunnel to the TLS side. */
    private void tunnel(Socket client) {
        try (Socket tls = new Socket(InetAddress.getLoopbackAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            String end = "\r\n\r\n";
            int matched = 0;
            while (matched < end.length()) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> pipe(tls, client), "stub-tunnel-back");
            back.start();
            pipe(client, tls);
            back.join();
        } catch (IOException | InterruptedException ignored) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        int len;
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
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
            String host = http.getRequestURI().getHost();
            if (host == null) {
                host = http.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            }
            exchanges.add(new Exchange(http.getRequestMethod(), host, path, params,
                    http.getRequestHeaders().getFirst("signature"), body, http instanceof HttpsExchange));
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
