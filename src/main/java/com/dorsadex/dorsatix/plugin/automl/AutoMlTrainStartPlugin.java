/*
 * Starts a training run in AutoML services for a model and artifact. Model-id, model-artifact-id
 * and fields are required attributes; the optional parameters JSON is parsed and merged with
 * fields into one parameters map for the request. The call carries the tenant id, bpInstanceUuid
 * and a fresh correlation id. Outcomes map to status "200" with correlation id and result, the
 * service exception's status and message, or "502" with the exception text for any other failure.
 */
package com.dorsadex.dorsatix.plugin.automl;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.automation.AutomationPluginUtil;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.spa.automl.client.AutoMlServicesClient;
import com.dorsadex.spa.automl.client.dto.AutoMlResponse;
import com.dorsadex.spa.automl.client.dto.trainings.StartTrainingRequest;
import com.dorsadex.spa.automl.client.dto.trainings.StartTrainingResponse;
import com.dorsadex.spa.automl.client.exception.AutoMlServicesException;
import com.dorsadex.utils.gson.GsonUtils;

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

@MachinePlugin
public class AutoMlTrainStartPlugin extends AutoMlAbstractPlugin {

    private static final Logger logger = LoggerFactory.getLogger(AutoMlTrainStartPlugin.class);

    private static final String PLUGIN_NAME = "automl-train-start";

    private static final String MODEL_ID_ATTRIBUTE = "model-id";
    private static final String MODEL_ARTIFACT_ID_ATTRIBUTE = "model-artifact-id";
    private static final String FIELDS_ATTRIBUTE = "fields";
    private static final String PARAMETERS_ATTRIBUTE = "parameters";

    private static final String OUT_FIELD_RESULT = "result";

    /**
     * Base "version" and "timeout" come first; parameters is the only attribute added here that is
     * not also required.
     */
    @Override
    public String[] getValidAttributes() {
        final String[] baseAttributes = super.getValidAttributes();
        return ArrayUtils
                .addAll(baseAttributes, MODEL_ID_ATTRIBUTE, MODEL_ARTIFACT_ID_ATTRIBUTE,
                        FIELDS_ATTRIBUTE, PARAMETERS_ATTRIBUTE);
    }

    @Override
    public String[] getRequiredAttributes() {
        final String[] baseAttributes = super.getRequiredAttributes();
        return ArrayUtils.addAll(baseAttributes,
                MODEL_ID_ATTRIBUTE,
                MODEL_ARTIFACT_ID_ATTRIBUTE,
                FIELDS_ATTRIBUTE);
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    protected Variable executeAutoMlPlugin(Scraper scraper, ScraperContext context) {
        // Taken before any attribute is read, so the duration logged by buildResult includes
        // parameter parsing and the remote call.
        final Instant start = Instant.now();

        String responseStatus;
        Object responseBody;
        try {
            // Missing ids are sent as "" through nvl rather than null.
            final String modelId = CommonUtil.nvl(evaluateAttribute(MODEL_ID_ATTRIBUTE, scraper), "");
            final String artifactId = CommonUtil
                    .nvl(evaluateAttribute(MODEL_ARTIFACT_ID_ATTRIBUTE, scraper), "");
            final StartTrainingRequest request = StartTrainingRequest.builder()
                    .id(modelId).artifactId(artifactId).parameters(getParametersMap(scraper)).build();

            final String bpInstanceUuid = getBpInstanceUuid(context);
            final String tenantId = AutomationPluginUtil.getTenantId(context);
            final AutoMlServicesClient autoMlServicesClient = initAutoMlServicesClient(scraper, context);
            final AutoMlResponse<StartTrainingResponse> response = autoMlServicesClient.trainStart(tenantId, bpInstanceUuid, generateCorrelationId(), request);

            responseStatus = Integer.toString(HttpStatus.OK.value());
            // ImmutableMap.of throws on a null value, so a response without a body or correlation
            // id is reported through the generic catch as "502".
            responseBody = ImmutableMap.of(OUT_FIELD_CORRELATION_ID, response.getMetaData().getCorrelationId(), OUT_FIELD_RESULT, response.getBody());
        } catch (AutoMlServicesException e) {
            logger.error("Error during start model train request: automl services exception.", e);
            // The status comes from the service exception itself, e.g. 409 becomes "409".
            responseStatus = String.valueOf(e.getStatus());
            responseBody = e.getMessage();
        } catch (Exception e) {
            logger.error("Error during start model train request: plugin exception.", e);
            // Covers JSON parse errors in parameters as well as client or setup failures, all
            // reported as 502 Bad Gateway.
            responseStatus = Integer.toString(HttpStatus.BAD_GATEWAY.value());
            responseBody = e.toString();
        }

        return buildResult(responseStatus, responseBody, start, context);
    }

    /**
     * Builds the training parameters: the parsed parameters JSON, or an empty map when it parses
     * to null, plus the raw fields text under the key "fields".
     */
    private Map<String, Object> getParametersMap(Scraper scraper) {
        String params = CommonUtil.nvl(evaluateAttribute(PARAMETERS_ATTRIBUTE, scraper), "");
        Map<String, Object> paramsMap = GsonUtils.GSON.fromJson(params, GsonUtils.TYPE_MAP_STRING_OBJECT);
        if (paramsMap == null) {
            paramsMap = new HashMap<>();
        }

        String fields = CommonUtil.nvl(evaluateAttribute(FIELDS_ATTRIBUTE, scraper), "");
        // Put after parsing, so it overwrites any "fields" key in the parameters JSON; for example
        // parameters {"epochs":3} and fields "a,b" give {"epochs":3, "fields":"a,b"}.
        paramsMap.put(FIELDS_ATTRIBUTE, fields);

        return paramsMap;
    }
}
