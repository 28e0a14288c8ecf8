package com.dorsadex.dorsatix.plugin.automl;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

class AutoMlPluginsTest {

    private static HttpServer server;
    private static Map<String, String> context;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back into the endpoint URL.
        server = StandInServer.start(0);
        context = Map.of("automlServicesEndpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/automl",
                "tenantId", "tenant-1", "bpInstanceUuid", "bp-1");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(String plugin) {
        // The plugin result is JSON text; Gson turns it into maps, with status kept as a string
        // such as 200.
        return new Gson().fromJson(result(plugin, context).toString(), Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Map<String, Object> result) {
        Map<String, Object> body = (Map<String, Object>) result.get("body");
        // Fails the test unless the body carries a correlationId in UUID form.
        UUID.fromString((String) body.get("correlationId"));
        return body;
    }

    @Test
    void trainStartThenTrainStatusReportsTheStartedTraining() {
        Map<String, Object> started = run("<automl-train-start version='1' model-id='m-status' model-artifact-id='a-1' fields='x'/>");
        assertEquals("200", started.get("status"));
        Map<?, ?> training = (Map<?, ?>) body(started).get("result");
        assertEquals("m-status", training.get("modelId"));
        assertEquals("STARTED", training.get("trainingStatus"));

        Map<String, Object> status = run("<automl-train-status version='1' model-id='m-status'/>");
        assertEquals("200", status.get("status"));
        assertEquals("STARTED", body(status).get("trainingStatus"));
    }

    @Test
    void executeExtractsTheFieldsTheModelWasTrainedWith() {
        // The fields attribute names invoice and total, and parameters also holds a fields entry;
        // the predictions checked below use the attribute's two names.
        run("<automl-train-start version='1' model-id='m-exec' model-artifact-id='a-1' fields='invoice,total' "
                + "parameters='{\"fields\":\"ignored\",\"epochs\":3}'/>");

        Map<String, Object> executed = run("<automl-execute version='1' model-id='m-exec' timeout='5000' "
                + "document='invoice: INV-7; total = 9.50'/>");

        assertEquals("200", executed.get("status"));
        assertEquals(Map.of("invoice", "INV-7", "total", "9.50"), ((Map<?, ?>) body(executed).get("result")).get("predictions"));
    }

    @Test
    void failuresGiveTheirResults() {
        // With an empty context the plugin throws instead of giving a status.
        assertThrows(IllegalStateException.class,
                () -> result("<automl-execute version='1' model-id='m' document='d'/>", Map.of()));

        Map<String, Object> unknown = run("<automl-train-status version='1' model-id='nope'/>");
        assertEquals("404", unknown.get("status"));
        assertEquals("Model 'nope' is not known", unknown.get("body"));

        // Malformed parameters JSON gives status 502, with the Gson exception named at the start
        // of the body.
        Map<String, Object> badParameters = run("<automl-execute version='1' model-id='m' document='d' parameters='{oops'/>");
        assertEquals("502", badParameters.get("status"));
        assertTrue(((String) badParameters.get("body")).startsWith("com.google.gson.JsonSyntaxException"));
    }
}
