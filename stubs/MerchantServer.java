// Stand-in for the merchant's server and the update server, for trying the app on this machine.
// Not the real servers: it checks the app's signs with the merchant key it is started with and
// prints what it accepts or refuses. Run with the JDK alone:
//   java stubs/MerchantServer.java --port 8080 --key <merchant key>
//        [--latest-version 1.2.0] [--version-name 1.2.0] [--description <notes>]
//        [--release-time <time>] [--download-url <address>] [--update-tutorial <text>]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MerchantServer {
    private static final Pattern FIELD =
        Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\[[^\\]]*\\]|[^,}\\s]+)");

    private static final Map<String, String> options = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        int port = Integer.parseInt(options.getOrDefault("port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/pay/app/callback", MerchantServer::callback);
        server.createContext("/api/merchant/channels/heartbeat", MerchantServer::heartbeat);
        server.createContext("/app/checkVersion.php", MerchantServer::checkVersion);
        server.start();
        System.out.println("merchant server stand-in on http://127.0.0.1:" + port);
    }

    private static void callback(HttpExchange exchange) throws IOException {
        Map<String, String> body = readJson(exchange);
        String amount = String.format(Locale.ROOT, "%.2f", Double.parseDouble(body.getOrDefault("amount", "0")));
        String expected = md5(key() + body.get("pid") + body.get("channel_id") + amount + body.get("timestamp"));
        if (!expected.equals(body.get("sign"))) {
            System.out.println("callback refused (bad sign): " + body);
            answer(exchange, 400, "{\"code\":1,\"msg\":\"sign mismatch\"}");
            return;
        }
        System.out.println("payment accepted: pid=" + body.get("pid") + " channel_id=" + body.get("channel_id")
            + " amount=" + amount + " pay_status=" + body.get("pay_status") + " paid_at=" + body.get("paid_at"));
        answer(exchange, 200, "{\"code\":0,\"msg\":\"ok\"}");
    }

    private static void heartbeat(HttpExchange exchange) throws IOException {
        Map<String, String> body = readJson(exchange);
        String channelIds = body.getOrDefault("channel_ids", "[]").replaceAll("[\\[\\]\\s]", "");
        String expected = md5(key() + body.get("pid") + channelIds + body.get("timestamp"));
        if (channelIds.isEmpty() || !expected.equals(body.get("sign"))) {
            System.out.println("heartbeat refused (bad sign or no channels): " + body);
            answer(exchange, 400, "{\"code\":1,\"msg\":\"sign mismatch\"}");
            return;
        }
        System.out.println("heartbeat accepted: pid=" + body.get("pid") + " online channels=" + channelIds);
        answer(exchange, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"online_channel_ids\":[" + channelIds + "]}}");
    }

    private static void checkVersion(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.contains("type=android")) {
            answer(exchange, 200, "{\"success\":false,\"error\":\"unsupported type\"}");
            return;
        }
        String version = options.getOrDefault("latest-version", "1.0");
        answer(exchange, 200, "{\"success\":true,\"latest\":{"
            + "\"version\":" + quote(version)
            + ",\"version_name\":" + quote(options.getOrDefault("version-name", version))
            + ",\"description\":" + quote(options.getOrDefault("description", ""))
            + ",\"release_time\":" + quote(options.getOrDefault("release-time", ""))
            + ",\"download_url\":" + quote(options.getOrDefault("download-url", ""))
            + ",\"update_tutorial\":" + quote(options.getOrDefault("update-tutorial", "")) + "}}");
    }

    private static String key() {
        return options.getOrDefault("key", "");
    }

    private static Map<String, String> readJson(HttpExchange exchange) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            String value = matcher.group(2);
            fields.put(matcher.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return fields;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
