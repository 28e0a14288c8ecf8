/*
 * Asks AutoML services for the training status of one model and reports only that status. The
 * request carries bpInstanceUuid, a fresh correlation id and the model-id attribute. On success
 * the result has status "200" with the returned correlation id and training status; service
 * exceptions keep their own status and message, and other failures become "502".
 */
package com.dorsadex.dorsatix.plugin.automl;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.spa.automl.client.AutoMlServicesClient;
import com.dorsadex.spa.automl.client.dto.AutoMlResponse;
import com.dorsadex.spa.automl.client.dto.trainings.Training;
import com.dorsadex.spa.automl.client.exception.AutoMlServicesException;

import java.time.Instant;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

@MachinePlugin
public class AutoMlTrainStatusPlugin extends AutoMlAbstractPlugin {

    private static final Logger logger = LoggerFactory.getLogger(AutoMlTrainStatusPlugin.class);

    private static final String PLUGIN_NAME = "automl-train-status";

    private static final String MODEL_ID_ATTRIBUTE = "model-id";
    private static final String PARAMETERS_ATTRIBUTE = "parameters";

    private static final String OUT_FIELD_TRAINING_STATUS = "trainingStatus";

    /**
     * Adds model-id and parameters to the base "version" and "timeout"; only model-id is added to
     * the required list.
     */
    @Override
    public String[] getValidAttributes() {
        final String[] baseAttributes = super.getValidAttributes();
        return ArrayUtils.addAll(baseAttributes, MODEL_ID_ATTRIBUTE, PARAMETERS_ATTRIBUTE);
    }

    @Override
    public String[] getRequiredAttributes() {
        final String[] baseAttributes = super.getRequiredAttributes();
        return ArrayUtils.addAll(baseAttributes, MODEL_ID_ATTRIBUTE);
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    protected Variable executeAutoMlPlugin(Scraper scraper, ScraperContext context) {
        // Taken first, so the duration passed to buildResult includes client setup and the remote
        // call.
        final Instant start = Instant.now();

        String responseStatus;
        Object responseBody;
        try {
            // A missing model-id is sent as "" through nvl.
            final String modelId = CommonUtil.nvl(evaluateAttribute(MODEL_ID_ATTRIBUTE, scraper), "");

            final String bpInstanceUuid = getBpInstanceUuid(context);

            final AutoMlServicesClient autoMlServicesClient = initAutoMlServicesClient(scraper, context);
            final AutoMlResponse<Training> response = autoMlServicesClient
                    .trainStatus(bpInstanceUuid, generateCorrelationId(), modelId);

            responseStatus = Integer.toString(HttpStatus.OK.value());
            // Only the training status is taken from the response body; a null body throws
            // NullPointerException here, and a null status is rejected by ImmutableMap.of, so both
            // end as "502".
            responseBody = ImmutableMap
                    .of(OUT_FIELD_CORRELATION_ID, response.getMetaData().getCorrelationId(),
                            OUT_FIELD_TRAINING_STATUS, response.getBody().getTrainingStatus());
        } catch (AutoMlServicesException e) {
            logger.error("Error during get model train status request: automl services exception.", e);
            // Keeps the service's own status code as a string, e.g. 404 becomes "404".
            responseStatus = String.valueOf(e.getStatus());
            responseBody = e.getMessage();
        } catch (Exception e) {
            logger.error("Error during get model train status request: plugin exception.", e);
            // Any failure outside the client's own exception, including client setup, is reported
            // as 502 Bad Gateway with e.toString() as the body.
            responseStatus = Integer.toString(HttpStatus.BAD_GATEWAY.value());
            responseBody = e.toString();
        }

        return buildResult(responseStatus, responseBody, start, context);
    }
}
