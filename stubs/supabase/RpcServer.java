// Stand-in for the Supabase server: serves only the start_activity_at_idempotent RPC that the
// overlay's sync posts to, on 127.0.0.1, with the JDK's own HTTP server. It checks the apikey and
// bearer token, records each activity once per p_client_event_id, and prints a line for each.
// Run by itself: java ... supabase.RpcServer <port, 0 for a free one> <anonKey> <accessToken>
package supabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class RpcServer {
    private static final Set<String> ACTIVITIES = Set.of("trip", "available", "pause");

    private final HttpServer server;
    private final String anonKey;
    private final String accessToken;
    private final Map<String, JSONObject> recorded = new LinkedHashMap<>();

    public RpcServer(int port, String anonKey, String accessToken) throws IOException {
        this.anonKey = anonKey;
        this.accessToken = accessToken;
        // Listens on loopback over plain HTTP, while Supabase projects are served over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/v1/rpc/start_activity_at_idempotent", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The recorded request bodies, in the order they were first received. */
    public synchronized List<JSONObject> recorded() {
        return new ArrayList<>(recorded.values());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "{\"message\":\"only POST\"}";
        } else if (!anonKey.equals(exchange.getRequestHeaders().getFirst("apikey"))
                || !("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            // The token is checked only by string equality; Supabase verifies the bearer value as
            // a signed JWT.
            status = 401;
            answer = "{\"message\":\"invalid apikey or token\"}";
        } else {
            JSONObject body;
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Instant.parse(body.getString("p_started_at"));
            } catch (Exception e) {
                body = null;
            }
            String clientEventId = body == null ? "" : body.optString("p_client_event_id", "");
            if (body == null || !ACTIVITIES.contains(body.optString("p_activity")) || clientEventId.isBlank()) {
                status = 400;
                answer = "{\"message\":\"p_activity, p_started_at and p_client_event_id are required\"}";
            } else {
                boolean isNew;
                synchronized (this) {
                    isNew = recorded.putIfAbsent(clientEventId, body) == null;
                }
                if (isNew) {
                    System.out.println("RPC recorded " + body.optString("p_activity") + " at " + body.optString("p_started_at") + " id=" + clientEventId);
                }
                status = 200;
                answer = "{\"client_event_id\":" + JSONObject.quote(clientEventId) + ",\"inserted\":" + isNew + "}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        RpcServer rpc = new RpcServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Supabase RPC stand-in listening on " + rpc.url());
    }
}
