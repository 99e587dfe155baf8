/*
 * Stand-in for the life server, the game's account and product server, which can't be had here.
 * It answers the two calls that LifeRepository makes, from what each request holds:
 *   POST /accounts              {"name","email","password","deviceId"} -> 201 {"token"}
 *   POST /products/standalone   Authorization: Bearer <token>, {"productId","applicationId","store"}
 *                               -> 200 {"status":"registered"|"already_registered","purchaseId"}
 * A missing field gives 400, an unknown token 401, anything else 404. State lives in memory.
 *
 * Start it on this machine (the app's lifeserver_url string points at port 8099):
 *   java stubs/server/lifeserver/LifeServer.java [port]
 */
package lifeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LifeServer {
    public static final int DEFAULT_PORT = 8099;

    private final HttpServer server;
    /** token -> deviceId of the account it was issued for */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** token + " " + productId -> purchaseId */
    private final Map<String, String> purchases = new ConcurrentHashMap<>();

    public LifeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new LifeServer(port).start();
        System.out.println("Life server stand-in listening on http://127.0.0.1:" + port);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("LifeServer: " + exchange.getRequestMethod() + " " + path + " " + body);
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        } else if (path.equals("/accounts")) {
            createAccount(exchange, body);
        } else if (path.equals("/products/standalone")) {
            registerStandalone(exchange, body);
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void createAccount(HttpExchange exchange, String body) throws IOException {
        String deviceId = field(body, "deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            reply(exchange, 400, "{\"error\":\"deviceId is required\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        accounts.put(token, deviceId);
        reply(exchange, 201, "{\"token\":\"" + token + "\"}");
    }

    private void registerStandalone(HttpExchange exchange, String body) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (token == null || !accounts.containsKey(token)) {
            reply(exchange, 401, "{\"error\":\"unknown token\"}");
            return;
        }
        String productId = field(body, "productId");
        if (productId == null || productId.isEmpty()) {
            reply(exchange, 400, "{\"error\":\"productId is required\"}");
            return;
        }
        String key = token + " " + productId;
        String status = purchases.containsKey(key) ? "already_registered" : "registered";
        String purchaseId = purchases.computeIfAbsent(key, k -> UUID.randomUUID().toString());
        reply(exchange, 200, "{\"status\":\"" + status + "\",\"purchaseId\":\"" + purchaseId + "\"}");
    }

    /** The string value of a top-level field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println("LifeServer: -> " + status + " " + json);
    }
}
