// Stand-in for the control tower's task endpoint (POST {context path}/internal-api/v2/dorsadex/
// internal/task/file): checks the caller's credentials and keys and the campaign, accepts the task
// and answers with the new run id and the line counts of the decoded main and gold data.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class TaskStandIn implements HttpHandler {

    /** The endpoint under the control tower context path of example/host.properties. */
    public static final String PATH = "/ct/internal-api/v2/dorsadex/internal/task/file";
    /** The campaign that the stand-in server knows. */
    public static final String EXAMPLE_CAMPAIGN = "7d8e2a52-3f41-4c1b-9a55-0c6b1e2f9a10";

    private final Set<String> campaigns;
    /** The last run id issued; the first accepted task gets 1001. */
    private final AtomicLong runIds = new AtomicLong(1000);

    public TaskStandIn(String... campaigns) {
        this.campaigns = Set.of(campaigns);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject task;
        try {
            task = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            task = null;
        }
        String user = basicUser(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, null);
        } else if (task == null || text(task, "mainData") == null || text(task, "mainData").isEmpty()) {
            // a request that fails validation (no JSON object, no main data) is answered without a body
            send(exchange, 400, null);
        } else if (user == null || exchange.getRequestHeaders().getFirst("X-Dorsadex-Access-Key") == null
                || exchange.getRequestHeaders().getFirst("X-Dorsadex-Secret-Key") == null
                || !user.equals(text(task, "author")) || text(task, "tenantId") == null) {
            error(exchange, 401, "Credentials, keys, author or tenant missing or not matching");
        } else if (!campaigns.contains(text(task, "campaignUuid"))) {
            error(exchange, 400, "Campaign '" + text(task, "campaignUuid") + "' is not known");
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("runId", runIds.incrementAndGet());
            answer.addProperty("campaignUuid", text(task, "campaignUuid"));
            answer.addProperty("mainDataLines", lines(text(task, "mainData")));
            answer.addProperty("goldDataLines", lines(text(task, "goldData")));
            send(exchange, 200, answer.toString());
        }
    }

    /** The user of a basic authorization header whose password is not empty, else null. */
    private static String basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] userPassword = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        return userPassword.length == 2 && !userPassword[1].isEmpty() ? userPassword[0] : null;
    }

    private static String text(JsonObject task, String name) {
        JsonElement value = task.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int lines(String base64) {
        return base64 == null ? 0 : new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8)
                .split("\r?\n").length;
    }

    private static void error(HttpExchange exchange, int status, String detailedMessage) throws IOException {
        send(exchange, status, new Gson().toJson(Map.of("status", status, "detailedMessage", detailedMessage)));
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
