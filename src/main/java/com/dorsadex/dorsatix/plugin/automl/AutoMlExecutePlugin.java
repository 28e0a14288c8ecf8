/*
 * Runs a deprecated model-execute call against AutoML services. It reads model-id, document and
 * optional JSON parameters from the plugin attributes, sends them with the tenant id,
 * bpInstanceUuid and a fresh correlation id, and turns the outcome into a status/body result.
 * Success gives status "200" with the returned correlation id and result; an
 * AutoMlServicesException gives its own status and message; any other exception gives "502" with
 * the exception text.
 */
package com.dorsadex.dorsatix.plugin.automl;

import com.zallero.crowdcontrol.dorsatix.plugin.DeprecatedMachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.automation.AutomationPluginUtil;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.spa.automl.client.AutoMlServicesClient;
import com.dorsadex.spa.automl.client.dto.AutoMlResponse;
import com.dorsadex.spa.automl.client.dto.models.ExecuteRequest;
import com.dorsadex.spa.automl.client.dto.models.ExecuteResponse;
import com.dorsadex.spa.automl.client.exception.AutoMlServicesException;
import com.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.dorsatix.notification.DeprecatedFunctionalityLogger;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

@DeprecatedMachinePlugin("automl-execute")
public class AutoMlExecutePlugin extends AutoMlAbstractPlugin {

    private static final Logger logger = LoggerFactory.getLogger(AutoMlExecutePlugin.class);

    public static final String PLUGIN_NAME = "automl-execute";

    private static final String MODEL_ID_ATTRIBUTE = "model-id";
    private static final String DOCUMENT_ATTRIBUTE = "document";
    private static final String PARAMETERS_ATTRIBUTE = "parameters";

    private static final String OUT_FIELD_RESULT = "result";

    /**
     * Base attributes come first, so "version" and "timeout" stay valid next to the three added
     * here; parameters is the only added one left optional.
     */
    @Override
    public String[] getValidAttributes() {
        final String[] baseAttributes = super.getValidAttributes();
        return ArrayUtils.addAll(baseAttributes, MODEL_ID_ATTRIBUTE, DOCUMENT_ATTRIBUTE,
                PARAMETERS_ATTRIBUTE);
    }

    @Override
    public String[] getRequiredAttributes() {
        final String[] baseAttributes = super.getRequiredAttributes();
        return ArrayUtils.addAll(baseAttributes, MODEL_ID_ATTRIBUTE, DOCUMENT_ATTRIBUTE);
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executeAutoMlPlugin(Scraper scraper, ScraperContext context) {
        // Taken before the deprecation log and the request, so the duration logged by buildResult
        // covers the whole call.
        final Instant start = Instant.now();

        // Runs outside the try block, so a failure here propagates instead of becoming a "502"
        // result.
        DeprecatedFunctionalityLogger.logDeprecatedPlugin(getName(), context);
        String responseStatus;
        Object responseBody;
        try {
            // A missing model-id or document is sent as "" through nvl rather than as null.
            final String modelId = CommonUtil.nvl(evaluateAttribute(MODEL_ID_ATTRIBUTE, scraper), "");
            final ExecuteRequest request = ExecuteRequest.builder()
                    .document(CommonUtil.nvl(evaluateAttribute(DOCUMENT_ATTRIBUTE, scraper), ""))
                    .parameters(getParametersMap(scraper))
                    .build();

            final String bpInstanceUuid = getBpInstanceUuid(context);

            final AutoMlServicesClient autoMlServicesClient = initAutoMlServicesClient(scraper, context);
            final String tenantId = AutomationPluginUtil.getTenantId(context);
            final AutoMlResponse<ExecuteResponse> executeResponse = autoMlServicesClient
                    .modelExecute(tenantId, bpInstanceUuid, generateCorrelationId(), modelId, request);
            responseStatus = Integer.toString(HttpStatus.OK.value());
            // Guava's ImmutableMap.of rejects null values, so a null correlation id or body throws
            // here and ends up in the generic catch as "502".
            responseBody = ImmutableMap
                    .of(OUT_FIELD_CORRELATION_ID, executeResponse.getMetaData().getCorrelationId(),
                            OUT_FIELD_RESULT, executeResponse.getBody());
        } catch (AutoMlServicesException e) {
            logger.error("Error during model execute request: automl services exception.", e);
            // The service's own status becomes the result status as a string; for example an
            // exception with status 404 gives "404".
            responseStatus = String.valueOf(e.getStatus());
            responseBody = e.getMessage();
        } catch (Exception e) {
            logger.error("Error during model execute request: plugin exception.", e);
            // Any failure not raised as AutoMlServicesException, including a parameters value that
            // is not valid JSON, is reported as 502 Bad Gateway with e.toString() as the body.
            responseStatus = Integer.toString(HttpStatus.BAD_GATEWAY.value());
            responseBody = e.toString();
        }

        return buildResult(responseStatus, responseBody, start, context);
    }

    /**
     * Parses the parameters attribute as a JSON object; an absent attribute becomes "", which Gson
     * parses to null, so an empty mutable map is returned instead.
     */
    private Map<String, Object> getParametersMap(Scraper scraper) {
        String params = CommonUtil.nvl(evaluateAttribute(PARAMETERS_ATTRIBUTE, scraper), "");
        Map<String, Object> paramsMap = GsonUtils.GSON.fromJson(params, GsonUtils.TYPE_MAP_STRING_OBJECT);
        return paramsMap == null ? new HashMap<>() : paramsMap;
    }

}
