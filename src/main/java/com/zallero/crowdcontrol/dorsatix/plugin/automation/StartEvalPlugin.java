/*
 * Sends a start-evaluation request to an external automation service and returns the outcome to
 * the scraper as a JSON node. executePlugin times the call and logs success after
 * processEvaluation finishes. processEvaluation reads the service base address from the context
 * and builds the body with createRequestJson from the plugin's evaluated attributes. It then posts
 * that body with tenant and instance headers and folds the reply, or any failure, into a
 * status/body pair. resultResponse serialises that pair, so a failed HTTP exchange reaches the
 * caller as a result object rather than as an exception.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.automation;

import com.zallero.crowdcontrol.dorsatix.plugin.DeprecatedMachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.PluginExecutionLoggable;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.dorsadex.utils.gson.GsonUtils;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

@Deprecated
@DeprecatedMachinePlugin("automation-start-eval")
public class StartEvalPlugin extends DorsaTixPlugin implements PluginExecutionLoggable {

    private static final Logger logger = LoggerFactory.getLogger(StartEvalPlugin.class);

    public static final String PLUGIN_NAME = "automation-start-eval";
    public static final String MODEL_NAME_ATTRIBUTE = "model-name";
    public static final String MODEL_VERSION_ATTRIBUTE = "model-version";
    public static final String EXPERIMENT_GROUP_ID_ATTRIBUTE = "egid";
    public static final String ADVANCED_CALIBRATION_REQUIRED_ATTRIBUTE = "advanced-calibration-required";
    public static final String PARAMETERS_ATTRIBUTE = "parameters";

    private static final String START_EVAL_METHOD = "/startEval";

    public String[] getValidAttributes() {
        return new String[]{MODEL_NAME_ATTRIBUTE, MODEL_VERSION_ATTRIBUTE, EXPERIMENT_GROUP_ID_ATTRIBUTE, PARAMETERS_ATTRIBUTE, ADVANCED_CALIBRATION_REQUIRED_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        // Only these two must be present; model-version and parameters fall back to empty values
        // in createRequestJson.
        return new String[]{MODEL_NAME_ATTRIBUTE, EXPERIMENT_GROUP_ID_ATTRIBUTE};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // The start time is taken before the request, so the logged duration covers the full HTTP
        // round trip.
        Instant start = Instant.now();
        Variable result = processEvaluation(scraper, context);
        logPluginSuccessExecution(context, start);
        return result;
    }

    private Variable processEvaluation(Scraper scraper, ScraperContext context) {
        // These defaults are returned unchanged when no base address is configured, giving
        // {"responseStatus":"0","responseBody":"none"}.
        String startEvalResponse = "none";
        int httpState = 0;
        String automationUrl = DorsaTixUtil.getPropertyValue(context, "automationAppUrl");
        if (automationUrl != null) {
            // The endpoint path is appended directly to the configured base value.
            String startEvalUrl = automationUrl + START_EVAL_METHOD;
            PostMethod postMethod = new PostMethod(startEvalUrl);
            try {
                Map<String, Object> jsonObject = createRequestJson(scraper, context);
                StringRequestEntity stringRequestEntity = new StringRequestEntity(
                        GsonUtils.GSON.toJson(jsonObject),
                        ContentType.APPLICATION_JSON.getMimeType(),
                        StandardCharsets.UTF_8.name());
                postMethod.setRequestEntity(stringRequestEntity);
                postMethod.addRequestHeader("X-BP-Instance-UUID", AutomationPluginUtil.getBpInstanceUuid(context));
                postMethod.addRequestHeader("X-Tenant-Id", AutomationPluginUtil.getTenantId(context));
                HttpClient client = AutomationPluginUtil.getHttpClient();
                // executeMethod returns the numeric status code, and the body is read whatever
                // that status is, so an error reply's body is passed through as it came.
                httpState = client.executeMethod(postMethod);
                startEvalResponse = postMethod.getResponseBodyAsString();
            } catch (Exception e) {
                // Any failure while building or sending the request, including malformed
                // parameters JSON or a connection error, is reported as 502 with the exception's
                // text as the body instead of propagating.
                logger.error("Error on startEval operation", e);
                startEvalResponse = e.toString();
                httpState = HttpStatus.SC_BAD_GATEWAY;
            } finally {
                // Releasing in finally gives the connection back to the client on both success and
                // failure.
                postMethod.releaseConnection();
            }
        } else {
            logger.warn("automation.application.url property is not setup");
        }
        return resultResponse(startEvalResponse, httpState);
    }

    /**
     * The three basic keys are always present, with a missing attribute becoming an empty string;
     * parameters is added only when it parses to a non-empty map.
     */
    public Map<String, Object> createRequestJson(Scraper scraper, ScraperContext context) {
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put(StartEvalJsonParameter.MODEL_NAME, CommonUtil.nvl(evaluateAttribute(MODEL_NAME_ATTRIBUTE, scraper), ""));
        jsonObject.put(StartEvalJsonParameter.MODEL_VERSION, CommonUtil.nvl(evaluateAttribute(MODEL_VERSION_ATTRIBUTE, scraper), ""));
        jsonObject.put(StartEvalJsonParameter.EXPERIMENT_GROUP_ID, CommonUtil.nvl(evaluateAttribute(EXPERIMENT_GROUP_ID_ATTRIBUTE, scraper), ""));
        // Logged before parameters are merged in, so free-form parameter values do not appear in
        // this line.
        logger.info("Start eval request with basic parameters {}", jsonObject);
        Map<String, Object> paramsMap = getParamsMap(scraper);
        if (!paramsMap.isEmpty()) {
            jsonObject.put(StartEvalJsonParameter.PARAMETERS, paramsMap);
        }
        return jsonObject;
    }

    /**
     * The status is stored as a string, for example 200 becomes "200", so both fields of the
     * returned JSON object are strings.
     */
    private Variable resultResponse(String startEvalResponse, int httpState) {
        Map<String, String> result = new HashMap<>();
        result.put("responseStatus", String.valueOf(httpState));
        result.put("responseBody", startEvalResponse);
        return new NodeVariable(GsonUtils.GSON.toJson(result));
    }

    /**
     * An absent attribute becomes "", which Gson parses to null, so the result is an empty map;
     * for example '{"threshold":0.5}' yields a one-entry map, while malformed JSON throws a Gson
     * syntax exception that processEvaluation turns into a 502.
     */
    private Map<String, Object> getParamsMap(Scraper scraper) {
        String params = CommonUtil.nvl(evaluateAttribute(PARAMETERS_ATTRIBUTE, scraper), "");
        Map<String, Object> paramsMap = GsonUtils.GSON.fromJson(params, GsonUtils.TYPE_MAP_STRING_OBJECT);
        return paramsMap == null ? new HashMap<>() : paramsMap;
    }

    /**
     * Holds the JSON key names sent to the service; the private constructor keeps it a
     * constants-only holder.
     */
    class StartEvalJsonParameter {
        static final String MODEL_NAME = "modelName";
        static final String MODEL_VERSION = "modelVersion";
        static final String EXPERIMENT_GROUP_ID = "experimentGroupId";
        static final String PARAMETERS = "parameters";

        private StartEvalJsonParameter() {
        }
    }
}
