// Stand-in for the AutoML service: the model execute and training endpoints that the AutoML
// client library calls (POST v1/models/{id}/execute, POST v1/trainings, GET v1/models/{id}/training).
// A model is known once a training was started for it; the training is STARTED at the first status
// query and COMPLETED from the next one. Executing a model finds, in the document, the
// value written after each of its fields ("name: value").
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AutoMlStandIn implements HttpHandler {

    public static final String CONTEXT = "/automl";

    private static final Gson GSON = new Gson();
    private static final Pattern MODEL_PATH = Pattern.compile(".*/v1/models/([^/]*)/(execute|training)");

    /** The latest training of each model id. */
    private final Map<String, Map<String, Object>> trainings = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String correlationId = exchange.getRequestHeaders().getFirst("X-Correlation-Id");
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher model = MODEL_PATH.matcher(path);
        try {
            if (correlationId == null) {
                error(exchange, 400, "X-Correlation-Id header is missing");
            } else if ("POST".equals(method) && path.endsWith("/v1/trainings")) {
                answer(exchange, correlationId, startTraining(exchange, read(exchange)));
            } else if (model.matches() && ("execute".equals(model.group(2)) ? "POST" : "GET").equals(method)) {
                Map<String, Object> training = trainings.get(model.group(1));
                if (training == null) {
                    error(exchange, 404, "Model '" + model.group(1) + "' is not known");
                } else if ("execute".equals(model.group(2))) {
                    answer(exchange, correlationId, execute(training, read(exchange)));
                } else {
                    // answers the current status, then moves it on: STARTED, then COMPLETED
                    answer(exchange, correlationId, new LinkedHashMap<>(training));
                    training.put("trainingStatus", "COMPLETED");
                }
            } else {
                error(exchange, 404, "No endpoint " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> startTraining(HttpExchange exchange, Map<String, Object> request) {
        String modelId = (String) request.get("id");
        if (modelId == null || modelId.isEmpty()) {
            throw new IllegalArgumentException("model id is missing");
        }
        Map<String, Object> parameters = (Map<String, Object>) request.getOrDefault("parameters", Map.of());
        Map<String, Object> training = new LinkedHashMap<>();
        training.put("trainingId", UUID.randomUUID().toString());
        training.put("modelId", modelId);
        training.put("artifactId", request.get("artifactId"));
        training.put("tenantId", exchange.getRequestHeaders().getFirst("X-Tenant-Id"));
        training.put("fields", fieldNames(parameters.get("fields")));
        training.put("trainingStatus", "STARTED");
        trainings.put(modelId, training);
        return training;
    }

    /** The value after "field:" or "field=" in the document for each field of the model or the parameters. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> execute(Map<String, Object> training, Map<String, Object> request) {
        String document = String.valueOf(request.getOrDefault("document", ""));
        Map<String, Object> parameters = (Map<String, Object>) request.getOrDefault("parameters", Map.of());
        Object fields = parameters.containsKey("fields") ? fieldNames(parameters.get("fields")) : training.get("fields");
        Map<String, Object> predictions = new LinkedHashMap<>();
        for (String field : (List<String>) fields) {
            Matcher value = Pattern.compile(Pattern.quote(field) + "\\s*[:=]\\s*([^,;\\n]*)").matcher(document);
            predictions.put(field, value.find() ? value.group(1).trim() : null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("modelId", training.get("modelId"));
        result.put("predictions", predictions);
        return result;
    }

    private static List<String> fieldNames(Object fields) {
        List<String> names = new ArrayList<>();
        if (fields != null) {
            for (Object name : fields instanceof List ? (List<?>) fields : List.of(String.valueOf(fields).split(","))) {
                if (!String.valueOf(name).isBlank()) {
                    names.add(String.valueOf(name).trim());
                }
            }
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(HttpExchange exchange) throws IOException {
        Map<String, Object> body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8), Map.class);
        return body == null ? Map.of() : body;
    }

    private static void answer(HttpExchange exchange, String correlationId, Object body) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("metaData", Map.of("correlationId", correlationId));
        answer.put("body", body);
        send(exchange, 200, answer);
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, Map.of("status", status, "message", message));
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
