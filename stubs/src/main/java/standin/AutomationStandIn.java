// Stand-in for the automation application: its /extract, /extract-v2, /startEval and /evalStatus
// endpoints. Answers are computed from the requests: extract reports the model and the size of
// the document it got, startEval issues a new evaluation id and stores the group's evaluation,
// evalStatus gives that stored evaluation, STARTED at the first query and COMPLETED from the next.
// A missing header or model gives 400, an unknown group 404.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Serves the automation application under the path it is registered at. */
public class AutomationStandIn implements HttpHandler {

    private static final Gson GSON = new Gson();
    private static final Type MAP = new TypeToken<Map<String, Object>>() { }.getType();

    private final AtomicLong evaluationIds = new AtomicLong();
    private final Map<String, Map<String, Object>> evaluations = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            for (String header : new String[]{"X-BP-Instance-UUID", "X-Tenant-Id"}) {
                String value = exchange.getRequestHeaders().getFirst(header);
                if (value == null || value.isBlank()) {
                    send(exchange, 400, Map.of("error", "missing header " + header));
                    return;
                }
            }
            String tenantId = exchange.getRequestHeaders().getFirst("X-Tenant-Id");
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post && (endpoint.equals("extract") || endpoint.equals("extract-v2"))) {
                extract(exchange, endpoint.equals("extract") ? "1" : "2", body(exchange), tenantId);
            } else if (post && endpoint.equals("startEval")) {
                startEval(exchange, body(exchange), tenantId);
            } else if ("GET".equals(exchange.getRequestMethod()) && endpoint.equals("evalStatus")) {
                String egid = query(exchange, "egid");
                Map<String, Object> evaluation = evaluations.get(tenantId + "/" + egid);
                if (evaluation == null) {
                    send(exchange, 404, Map.of("experimentGroupId", egid, "status", "UNKNOWN"));
                } else {
                    // answers the current status, then moves it on: STARTED, then COMPLETED
                    send(exchange, 200, new LinkedHashMap<>(evaluation));
                    evaluation.put("status", "COMPLETED");
                }
            } else {
                send(exchange, 404, Map.of("error", "no endpoint " + exchange.getRequestMethod() + " " + path));
            }
        }
    }

    private void extract(HttpExchange exchange, String apiVersion, Map<String, Object> request, String tenantId) throws IOException {
        if (isBlank(request.get("modelId"))) {
            send(exchange, 400, Map.of("error", "missing modelId"));
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("apiVersion", apiVersion);
        result.put("tenantId", tenantId);
        result.put("modelId", request.get("modelId"));
        result.put("modelVersion", request.get("modelVersion"));
        result.put("experimentGroup", request.get("experimentGroup"));
        result.put("experimentId", request.get("experimentId"));
        result.put("documentSize", String.valueOf(request.get("document") == null ? 0 : request.get("document").toString().length()));
        result.put("parameters", request.get("parameters"));
        send(exchange, 200, result);
    }

    private void startEval(HttpExchange exchange, Map<String, Object> request, String tenantId) throws IOException {
        if (isBlank(request.get("modelName")) || isBlank(request.get("experimentGroupId"))) {
            send(exchange, 400, Map.of("error", "missing modelName or experimentGroupId"));
            return;
        }
        Map<String, Object> evaluation = new LinkedHashMap<>(request);
        evaluation.put("evaluationId", "eval-" + evaluationIds.incrementAndGet());
        evaluation.put("status", "STARTED");
        evaluations.put(tenantId + "/" + request.get("experimentGroupId"), evaluation);
        send(exchange, 200, evaluation);
    }

    private static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    private static Map<String, Object> body(HttpExchange exchange) throws IOException {
        Map<String, Object> body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), MAP);
        return body == null ? Map.of() : body;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static void send(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
