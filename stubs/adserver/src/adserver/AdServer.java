package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the ad server, which is not reachable from here. A small program on the JDK's own
 * HTTP server, bound to 127.0.0.1.
 *
 * <ul>
 *   <li>GET serves the files of a data folder: {@code /storage/accounts/3/apps/<file>} and
 *       {@code /<file>} both map to {@code <dataDir>/<file>}. In a {@code .json} file the text
 *       {@code {{BASE}}} is replaced by {@code http://127.0.0.1:<port>}, so image URLs point here.
 *       Anything else is 404.</li>
 *   <li>POST to a path ending in {@code /downloads} checks {@code X-App-Signature} = lowercase hex
 *       HMAC-SHA256(secret, X-App-Key + X-App-Timestamp + raw body). An accepted record is kept in
 *       memory and appended as one line to {@code downloads.jsonl} in the folder of the system
 *       property {@code adserver.records} (else the temp folder), never in the data folder.</li>
 * </ul>
 *
 * Run: {@code java adserver.AdServer [dataDir] [port]}, secret from {@code -Dadserver.secret}
 * (default "file"). It prints the base URL the app is to use.
 */
public final class AdServer {

    private final HttpServer server;
    private final Path dataDir;
    private final String secret;
    private final Path recordsFile;
    private final List<String> downloads = new CopyOnWriteArrayList<>();

    private AdServer(Path dataDir, int port, String secret) throws IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.secret = secret;
        this.recordsFile = Paths.get(System.getProperty("adserver.records", System.getProperty("java.io.tmpdir")))
                .resolve("downloads.jsonl");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the given port (0 = a free one) serving dataDir. */
    public static AdServer start(Path dataDir, int port, String secret) {
        try {
            AdServer adServer = new AdServer(dataDir, port, secret);
            adServer.server.start();
            return adServer;
        } catch (IOException e) {
            throw new IllegalStateException("Ad server could not start on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app is given: {@code http://127.0.0.1:<port>/api/accounts/3/apps/}. */
    public String baseUrl() {
        return host() + "/api/accounts/3/apps/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The accepted download records, each the raw JSON body as sent. */
    public List<String> downloads() {
        return List.copyOf(downloads);
    }

    private String host() {
        return "http://127.0.0.1:" + port();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            if ("POST".equals(method) && path.endsWith("/downloads")) {
                status = postDownload(exchange);
            } else if ("GET".equals(method)) {
                status = get(exchange, path);
            } else {
                status = send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
        System.out.println("adserver: " + method + " " + path + " -> " + status);
    }

    private int get(HttpExchange exchange, String path) throws IOException {
        String name = path.startsWith("/storage/accounts/3/apps/")
                ? path.substring("/storage/accounts/3/apps/".length())
                : path.substring(1);
        Path file = dataDir.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            return send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = Files.readAllBytes(file);
        String fileName = file.getFileName().toString();
        if (fileName.endsWith(".json")) {
            String json = new String(bytes, StandardCharsets.UTF_8).replace("{{BASE}}", host());
            return send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
        String type = fileName.endsWith(".png") ? "image/png"
                : fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
        return send(exchange, 200, type, bytes);
    }

    private int postDownload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String key = exchange.getRequestHeaders().getFirst("X-App-Key");
        String timestamp = exchange.getRequestHeaders().getFirst("X-App-Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("X-App-Signature");
        if (key == null || timestamp == null || signature == null
                || !signature.equals(hmacHex(key + timestamp, body))) {
            return sendJson(exchange, 401, "{\"success\":false,\"message\":\"Invalid signature\"}");
        }
        String record = new String(body, StandardCharsets.UTF_8);
        downloads.add(record);
        synchronized (AdServer.class) {
            Files.writeString(recordsFile, record.replaceAll("[\r\n]", " ") + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return sendJson(exchange, 200, "{\"success\":true,\"message\":\"Download recorded\"}");
    }

    /** Lowercase hex HMAC-SHA256 with the shared secret of the UTF-8 prefix followed by the body bytes. */
    private String hmacHex(String prefix, byte[] body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update(prefix.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int sendJson(HttpExchange exchange, int status, String json) throws IOException {
        return send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }

    /** Args: [dataDir] (default stubs/adserver/data) [port] (default 0 = a free one). Runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        Path dataDir = Paths.get(args.length > 0 ? args[0] : "stubs/adserver/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        AdServer adServer = start(dataDir, port, System.getProperty("adserver.secret", "file"));
        System.out.println(adServer.baseUrl());
        Thread.currentThread().join();
    }
}
