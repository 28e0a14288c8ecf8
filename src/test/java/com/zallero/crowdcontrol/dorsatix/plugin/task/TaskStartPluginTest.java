/*
 * Starts a local HTTP server on a free port, hands requests on the task path to TaskStandIn, and
 * records the JSON body of each request first. The tests then run task-start configurations
 * through TestRuns.result, with connection parameters that point at that server. The first test
 * checks how the plugin's attributes turn into the posted JSON and how the answer comes back. The
 * second checks how error answers come out.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.task;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dorsatix.exception.PluginException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.HttpClientErrorException;
import standin.TaskStandIn;

class TaskStartPluginTest {

    /**
     * "c-1" is the campaign that the requests treat as known; "nope" is rejected.
     */
    private static final TaskStandIn TASKS = new TaskStandIn("c-1");
    /** The requests as sent, read before the stand-in handles them. */
    private static final List<JsonObject> SENT = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static Map<String, String> context;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the real one is read back from the server
        // address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(TaskStandIn.PATH, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            SENT.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            // The body has already been read, so a copy of it is put back as the input stream for
            // the handler; a null output keeps the exchange's own response stream.
            exchange.setStreams(new ByteArrayInputStream(body), null);
            TASKS.handle(exchange);
        });
        server.start();
        context = Map.of("internalApplicationHost", "http://127.0.0.1:" + server.getAddress().getPort(),
                "internalApplicationContextPath", "/ct", "dorsadexAccessKey", "ak", "dorsadexSecretKey", "sk",
                "userName", "bot", "userPassword", "pw", "tenantId", "t-1");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void taskStartPostsTheTaskAndGivesTheAnswer() {
        String answer = result("<task-start campaign-uuid='c-1' main-data='ab' gold-data='g' qualification-run='true' "
                + "block-size='25' gold-percentage='12.5' tags='x'/>", context).toString();

        // SENT is shared by all tests, so this test reads its own request as the last one.
        JsonObject task = SENT.get(SENT.size() - 1);
        // Main and gold data are sent Base64-encoded: "ab" becomes "YWI=" and "g" becomes "Zw==".
        assertEquals("YWI=", task.get("mainData").getAsString());
        assertEquals("Zw==", task.get("goldData").getAsString());
        assertTrue(task.get("qualificationRun").getAsBoolean());
        assertEquals(25, task.get("blockSize").getAsInt());
        assertEquals(12.5, task.get("goldPercentage").getAsDouble());
        // skip-bad-lines was not given, so it goes out as JSON null.
        assertTrue(task.get("skipBadLines").isJsonNull());
        // author comes from the userName parameter, and tenantId from the tenantId parameter.
        assertEquals("bot", task.get("author").getAsString());
        assertEquals("t-1", task.get("tenantId").getAsString());
        JsonObject run = JsonParser.parseString(answer).getAsJsonObject();
        assertEquals("c-1", run.get("campaignUuid").getAsString());
        // The gold data "g" is one line.
        assertEquals(1, run.get("goldDataLines").getAsInt());
    }

    @Test
    void badRequestsFail() {
        PluginException unknown = assertThrows(PluginException.class,
                () -> result("<task-start campaign-uuid='nope' main-data='a'/>", context));
        // The error answer's text is wrapped in the PluginException message, quotes included.
        assertEquals("Failed to start task : \"Campaign 'nope' is not known\"", unknown.getMessage());

        // An empty main-data gets a 400, and that HttpClientErrorException reaches the caller
        // unwrapped.
        HttpClientErrorException noBody = assertThrows(HttpClientErrorException.class,
                () -> result("<task-start campaign-uuid='c-1' main-data=''/>", context));
        assertEquals(400, noBody.getRawStatusCode());

        // a changed password is used, not the template cached for the first one
        Map<String, String> noPassword = new HashMap<>(context);
        // A mutable copy is needed because Map.of cannot be changed.
        noPassword.put("userPassword", "");
        HttpClientErrorException unauthorized = assertThrows(HttpClientErrorException.class,
                () -> result("<task-start campaign-uuid='c-1' main-data='a'/>", noPassword));
        assertEquals(401, unauthorized.getRawStatusCode());
    }
}
