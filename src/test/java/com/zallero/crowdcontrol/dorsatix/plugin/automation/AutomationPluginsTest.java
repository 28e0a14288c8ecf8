/*
 * Starts a local HTTP server on a free port before each test and points the automation plugins at
 * it through the shared context map. The same map also carries the tenant and business-process
 * ids. Each call runs one plugin and parses its result, a JSON object of strings, into
 * responseStatus and responseBody. Tests change the context between calls, such as removing
 * tenantId or automationAppUrl, to see how the plugins react. The eval-result test adds an
 * in-memory H2 data store and reads its job table back over JDBC.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.automation;

import static com.zallero.crowdcontrol.dorsatix.TestRuns.result;
import static com.zallero.crowdcontrol.dorsatix.TestRuns.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.utils.security.DatabaseProperties;
import com.sun.net.httpserver.HttpServer;
import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.RunDto;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AutomationInfoDto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class AutomationPluginsTest {

    /**
     * Left open so each test appends its own attributes and "/>". The document "abcd" is four
     * characters, which shows up as documentSize "4".
     */
    private static final String EXTRACT = "<automation-extract model-name=\"m\" model-version=\"2\" egid=\"g\" experiment-id=\"e\" document=\"abcd\" ";

    private HttpServer server;
    /**
     * start() fills it before each test, and tests add or remove keys to change what the plugins
     * see.
     */
    private final Map<String, Object> context = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the operating system pick a free port; the real one is read back from the
        // server address.
        server = StandInServer.start(0);
        context.put("automationAppUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/automation");
        context.put("tenantId", "t1");
        context.put("bpInstanceUuid", "bp1");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private Map<String, String> call(String plugin) {
        // Reads the result text as a JSON object of strings, so responseStatus comes back as "200"
        // rather than as a number.
        return GsonUtils.GSON.fromJson(result(plugin, context).toString(), GsonUtils.TYPE_MAP_STRING_STRING);
    }

    @Test
    void extractReachesVersionOneAndTwoAndAnUnknownVersionGives502() {
        // With no api-version attribute the request goes out as version 1, carrying tenantId from
        // the context and model-name as modelId.
        Map<String, String> v1 = call(EXTRACT + "/>");
        assertEquals("200", v1.get("responseStatus"));
        assertTrue(v1.get("responseBody").contains("\"apiVersion\":\"1\",\"tenantId\":\"t1\",\"modelId\":\"m\""), v1.get("responseBody"));
        assertTrue(v1.get("responseBody").contains("\"documentSize\":\"4\""));
        assertTrue(call(EXTRACT + "api-version=\"2\"/>").get("responseBody").contains("\"apiVersion\":\"2\""));

        // An unknown version 7 gives status 502 with a body naming that version.
        Map<String, String> unknown = call(EXTRACT + "api-version=\"7\"/>");
        assertEquals("502", unknown.get("responseStatus"));
        assertTrue(unknown.get("responseBody").contains("extract api version '7'"));

        // Without tenantId in the context, the same element gives status 400.
        context.remove("tenantId");
        assertEquals("400", call(EXTRACT + "/>").get("responseStatus"));
    }

    @Test
    void startEvalSendsParametersOnlyWhenGiven() {
        Map<String, String> started = call("<automation-start-eval model-name=\"m\" egid=\"g\" parameters='{\"k\":\"v\"}'/>");
        assertEquals("200", started.get("responseStatus"));
        // The parameters attribute is sent as a nested JSON object, not a string, and the absent
        // model-version is sent as an empty string.
        assertTrue(started.get("responseBody").contains("\"parameters\":{\"k\":\"v\"}"), started.get("responseBody"));
        assertTrue(started.get("responseBody").contains("\"modelVersion\":\"\""));
        // Without the attribute, the request has no parameters key at all.
        assertFalse(call("<automation-start-eval model-name=\"m\" egid=\"g\"/>").get("responseBody").contains("parameters"));
    }

    @Test
    void getEvalResultGivesTheStatusAndRemovesThePreparingJobsOfTheRun() throws SQLException {
        // A random name keeps each test's database apart. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections, so the JDBC query below still sees the rows.
        // DATABASE_TO_LOWER makes wfml_job_data match the data-store name.
        String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
        RunDto runDto = new RunDto();
        runDto.setAutomationInfo(new AutomationInfoDto());
        runDto.getAutomationInfo().setOriginalCampaignUuid("c1");
        DorsaTixTaskItem item = new DorsaTixTaskItem();
        item.setRun(runDto);
        context.putAll(Map.of("dataStoreProperties", new DatabaseProperties("sa", "", url), "item", item,
                "_sys_automation_tags", "tag", "model_version", "5"));
        String jobs = "";
        // Fields are status|tags|modelVersion|campaign. Only the first job matches PREPARING, tag
        // "tag", model version "5" and campaign "c1"; the other three differ in campaign, tag and
        // status in turn.
        for (String job : new String[]{"PREPARING|tag|5|c1", "PREPARING|tag|5|c2", "PREPARING|other|5|c1", "DONE|tag|5|c1"}) {
            String[] v = job.split("\\|");
            jobs += "<insert-datastore datastore-name=\"WFML_Job_Data\" create=\"true\" json-value-map='{\"status\":\"" + v[0]
                    + "\",\"tags\":\"" + v[1] + "\",\"modelVersion\":\"" + v[2] + "\",\"originalCampaignUuid\":\"" + v[3] + "\"}'/>";
        }
        // The inserts get ids 1 to 4 in order, and the evaluation is started in the same run
        // before its result is asked for.
        run(jobs + "<automation-start-eval model-name=\"m\" egid=\"g\"/>", context);

        Map<String, String> status = call("<automation-get-eval-result egid=\"g\"/>");

        assertEquals("200", status.get("responseStatus"));
        assertTrue(status.get("responseBody").contains("\"evaluationId\":\"eval-1\",\"status\":\"STARTED\""), status.get("responseBody"));
        List<String> left = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT id FROM wfml_job_data ORDER BY id")) {
            while (rs.next()) {
                left.add(rs.getString(1));
            }
        }
        // Only job 1, the one preparing job that matches on every field, has been removed.
        assertEquals(List.of("2", "3", "4"), left);
    }

    @Test
    void withoutAutomationUrlNothingIsSent() {
        context.remove("automationAppUrl");
        // The fixed result each automation plugin gives when no automation URL is in the context.
        String none = "{\"responseBody\":\"none\",\"responseStatus\":\"0\"}";
        assertEquals(none, result(EXTRACT + "/>", context).toString());
        assertEquals(none, result("<automation-start-eval model-name=\"m\" egid=\"g\"/>", context).toString());
        String url = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
        // get-eval-result runs inside a data store connection, given here with a plain H2 URL.
        assertEquals(none, result("<datastore-connection url=\"" + url + "\"><automation-get-eval-result egid=\"g\"/></datastore-connection>",
                context).toString());
    }
}
