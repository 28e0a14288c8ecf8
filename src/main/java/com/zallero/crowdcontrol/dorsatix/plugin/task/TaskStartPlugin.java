/*
 * Turns plugin attributes into a create-task request, posts it through CreateTaskClient and
 * returns the response body as a node variable. buildCreateTaskDTO reads every attribute and
 * Base64-encodes the main and gold data. It converts typed attributes so that absent ones stay
 * null, and it adds the author and tenant from the context's credentials. Each run builds fresh
 * connection properties and a fresh client, so no state is kept between runs. A non-2xx response
 * becomes a PluginException naming the campaign uuid, status and body. A client error thrown by
 * the template becomes a PluginException with the server's detailed message when its body parses,
 * and is otherwise rethrown unchanged.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.task;

import com.zallero.crowdcontrol.dorsatix.connection.BaseRestErrorResponse;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.google.gson.Gson;
import com.dorsadex.utils.security.Credentials;

import org.apache.ws.security.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

public class TaskStartPlugin extends DorsaTixPlugin {
    private static final Logger logger = LoggerFactory.getLogger(TaskStartPlugin.class);

    private static final String ATTRIBUTE_CAMPAIGN_UUID = "campaign-uuid";
    private static final String ATTRIBUTE_MAIN_DATA = "main-data";
    private static final String ATTRIBUTE_WORKFORCE_UUID = "workforce-uuid";
    private static final String ATTRIBUTE_QUALIFICATION_RUN = "qualification-run";
    private static final String ATTRIBUTE_QUALIFICATION_TRAINING = "qualification-training";
    private static final String ATTRIBUTE_FILE_SEPARATOR = "file-separator";
    private static final String ATTRIBUTE_BLOCK_SIZE = "block-size";
    private static final String ATTRIBUTE_SKIP_BAD_LINES = "skip-bad-lines";
    private static final String ATTRIBUTE_TASK_DISPLAY_PRIORITY = "task-display-priority";
    private static final String ATTRIBUTE_DUE_DATE = "due-date";
    private static final String ATTRIBUTE_USE_GOLD_BUCKET = "use-gold-bucket";
    private static final String ATTRIBUTE_GOLD_RUN = "gold-run";
    private static final String ATTRIBUTE_GOLD_DATA = "gold-data";
    private static final String ATTRIBUTE_GOLD_PERCENTAGE = "gold-percentage";
    private static final String ATTRIBUTE_GOLD_BUCKET_REPEATED = "gold-bucket-repeated";
    private static final String ATTRIBUTE_GOLD_BUCKET_BLOCK_SIZE = "gold-bucket-block-size";
    private static final String ATTRIBUTE_GOLD_REPEATED = "gold-repeated";
    private static final String ATTRIBUTE_ENCODING = "encoding";
    private static final String ATTRIBUTE_TAGS = "tags";
    private static final String ATTRIBUTE_EXPIRATION_DATA = "expiration-data";
    private static final String ATTRIBUTE_CUSTOM_ATTRIBUTES = "custom-attributes";
    private static final String ATTRIBUTE_STREAM_TYPE = "stream-type";
    private static final String ATTRIBUTE_STREAM_VALUE = "stream-value";
    private static final String ATTRIBUTE_STREAM_THRESHOLD = "stream-threshold";
    private static final String ATTRIBUTE_AUTOMATION_TRAINING = "automation-training";

    /**
     * Gson instances are thread-safe, so one static instance serves every execution.
     */
    private static final Gson GSON = new Gson();

    @Override
    public String getName() {
        return "task-start";
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{ATTRIBUTE_CAMPAIGN_UUID, ATTRIBUTE_MAIN_DATA};
    }

    /**
     * A new attribute needs an entry both here and in a setter call in buildCreateTaskDTO. The two
     * lists currently cover the same 25 attributes.
     */
    public String[] getValidAttributes() {
        return new String[]{ATTRIBUTE_CAMPAIGN_UUID, ATTRIBUTE_MAIN_DATA, ATTRIBUTE_STREAM_TYPE, ATTRIBUTE_STREAM_VALUE, ATTRIBUTE_STREAM_THRESHOLD,
                ATTRIBUTE_WORKFORCE_UUID, ATTRIBUTE_QUALIFICATION_RUN, ATTRIBUTE_QUALIFICATION_TRAINING, ATTRIBUTE_FILE_SEPARATOR,
                ATTRIBUTE_BLOCK_SIZE, ATTRIBUTE_SKIP_BAD_LINES, ATTRIBUTE_TASK_DISPLAY_PRIORITY, ATTRIBUTE_DUE_DATE, ATTRIBUTE_USE_GOLD_BUCKET,
                ATTRIBUTE_GOLD_RUN, ATTRIBUTE_GOLD_DATA, ATTRIBUTE_GOLD_PERCENTAGE, ATTRIBUTE_GOLD_BUCKET_REPEATED, ATTRIBUTE_GOLD_BUCKET_BLOCK_SIZE,
                ATTRIBUTE_GOLD_REPEATED, ATTRIBUTE_ENCODING, ATTRIBUTE_TAGS, ATTRIBUTE_EXPIRATION_DATA, ATTRIBUTE_CUSTOM_ATTRIBUTES, ATTRIBUTE_AUTOMATION_TRAINING
        };
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug("Executing TaskStartPlugin...");
        // The request is built outside the try so the catch block can still read its campaign
        // uuid. Errors raised while evaluating attributes are not caught here.
        CreateTaskDTO request = buildCreateTaskDTO(scraper, context);
        // Logs the whole request at debug level, including the Base64-encoded data payloads.
        logger.debug("Start task request : {}", request);
        try {
            String responseBody = callRemoteService(context, request);
            logger.debug("TaskStartPlugin response: {}", responseBody);
            return new NodeVariable(responseBody);
        }
        catch (CreateTaskClientException ctce) {
            throw new PluginException(String.format("Failed to start run for campaignUuid = %s, response code = %s, response = %s",
                    request.getCampaignUuid(), ctce.getResponseCode(), ctce.getMessage()));
        }
        catch (HttpClientErrorException e) {
            // Only client errors are converted. Other exceptions, including server-error responses
            // thrown by the template, propagate untouched.
            throw convertToExceptionWithReasonMessage(e);
        }
    }

    /**
     * Returns rather than throws, so the caller decides to throw. An empty body makes Gson return
     * null, and malformed JSON throws into the catch below. Both cases fall back to the original
     * exception.
     */
    private RuntimeException convertToExceptionWithReasonMessage(HttpClientErrorException originalException) {
        try {
            String responseBody = originalException.getResponseBodyAsString();
            BaseRestErrorResponse error = GSON.fromJson(responseBody, BaseRestErrorResponse.class);
            if (error == null) {
                return originalException;
            }
            // A parsed body without a detailed message still takes this path and produces the text
            // Failed to start task : "null".
            return new PluginException("Failed to start task : \"" + error.getDetailedMessage() + "\"");
        } catch (Exception e) {
            logger.debug("Failed to guess reason: '{}'. So using original exception", e.getMessage());
            return originalException;
        }
    }

    private String callRemoteService(ScraperContext context, CreateTaskDTO request) throws CreateTaskClientException {
        // Connection properties and the client are created per call from the current context, so
        // each run uses that context's settings.
        WebServiceConnectionProperties connectionProperties = DorsaTixUtil.createBaseConnectionProperties(context);
        CreateTaskClient client = CreateTaskClient.newClient(connectionProperties);
        return client.callStartTask(request);
    }

    private CreateTaskDTO buildCreateTaskDTO(Scraper scraper, ScraperContext context) {
        CreateTaskDTO createTaskDTO = new CreateTaskDTO();
        createTaskDTO.setCampaignUuid(evaluateAttribute(ATTRIBUTE_CAMPAIGN_UUID, scraper));
        String mainData = evaluateAttribute(ATTRIBUTE_MAIN_DATA, scraper);
        if (mainData != null) {
            // Uses the platform default charset before encoding, so non-ASCII text depends on the
            // JVM setting. For example, "ab" is sent as "YWI=". A null attribute leaves mainData
            // unset.
            String encodedMainData = Base64.encode(mainData.getBytes());
            createTaskDTO.setMainData(encodedMainData);
        }
        createTaskDTO.setWorkforceUuid(evaluateAttribute(ATTRIBUTE_WORKFORCE_UUID, scraper));
        // Boolean, integer and double attributes go through the nullable helpers so that unset
        // attributes reach the request as null, not as false or 0.
        createTaskDTO.setQualificationRun(evaluateNullableAttributeAsBoolean(ATTRIBUTE_QUALIFICATION_RUN, scraper));
        createTaskDTO.setQualificationTraining(evaluateNullableAttributeAsBoolean(ATTRIBUTE_QUALIFICATION_TRAINING, scraper));
        createTaskDTO.setFileSeparator(evaluateAttribute(ATTRIBUTE_FILE_SEPARATOR, scraper));
        createTaskDTO.setBlockSize(evaluateNullableAttributeAsInteger(ATTRIBUTE_BLOCK_SIZE, scraper));
        createTaskDTO.setSkipBadLines(evaluateNullableAttributeAsBoolean(ATTRIBUTE_SKIP_BAD_LINES, scraper));
        // The due date is forwarded as the raw string, with no parsing or validation here.
        createTaskDTO.setDueDateString(evaluateAttribute(ATTRIBUTE_DUE_DATE, scraper));
        createTaskDTO.setTaskDisplayPriority(evaluateAttribute(ATTRIBUTE_TASK_DISPLAY_PRIORITY, scraper));
        createTaskDTO.setUseGoldBucket(evaluateNullableAttributeAsBoolean(ATTRIBUTE_USE_GOLD_BUCKET, scraper));
        createTaskDTO.setGoldRun(evaluateNullableAttributeAsBoolean(ATTRIBUTE_GOLD_RUN, scraper));
        String goldData = evaluateAttribute(ATTRIBUTE_GOLD_DATA, scraper);
        if (goldData != null) {
            // Gold data is encoded the same way as the main data, and it stays unset when the
            // attribute is absent.
            String encodedGoldData = Base64.encode(goldData.getBytes());
            createTaskDTO.setGoldData(encodedGoldData);
        }
        createTaskDTO.setGoldPercentage(evaluateNullableAttributeAsDouble(ATTRIBUTE_GOLD_PERCENTAGE, scraper));
        createTaskDTO.setGoldBucketRepeated(evaluateNullableAttributeAsBoolean(ATTRIBUTE_GOLD_BUCKET_REPEATED, scraper));
        createTaskDTO.setGoldBucketBlockSize(evaluateNullableAttributeAsInteger(ATTRIBUTE_GOLD_BUCKET_BLOCK_SIZE, scraper));
        createTaskDTO.setGoldRepeated(evaluateNullableAttributeAsBoolean(ATTRIBUTE_GOLD_REPEATED, scraper));
        createTaskDTO.setEncoding(evaluateAttribute(ATTRIBUTE_ENCODING, scraper));
        createTaskDTO.setTags(evaluateAttribute(ATTRIBUTE_TAGS, scraper));
        createTaskDTO.setExpirationData(evaluateAttribute(ATTRIBUTE_EXPIRATION_DATA, scraper));
        createTaskDTO.setCustomAttributes(evaluateAttribute(ATTRIBUTE_CUSTOM_ATTRIBUTES, scraper));
        createTaskDTO.setStreamType(evaluateAttribute(ATTRIBUTE_STREAM_TYPE, scraper));
        createTaskDTO.setStreamValue(evaluateAttribute(ATTRIBUTE_STREAM_VALUE, scraper));
        createTaskDTO.setStreamThreshold(evaluateAttribute(ATTRIBUTE_STREAM_THRESHOLD, scraper));
        createTaskDTO.setAutomationTraining(evaluateNullableAttributeAsBoolean(ATTRIBUTE_AUTOMATION_TRAINING, scraper));
        // Author and tenant always come from the context's credentials, never from plugin
        // attributes.
        Credentials credentials = DorsaTixUtil.getUserCredentials(context);
        createTaskDTO.setAuthor(credentials.getUsername());
        createTaskDTO.setTenantId(credentials.getTenantId());
        return createTaskDTO;
    }

    /**
     * The attribute is evaluated twice, first as a string to test whether it is present and then
     * through the base typed conversion. The default false is therefore only used once a value
     * exists, and an absent attribute returns null.
     */
    private Boolean evaluateNullableAttributeAsBoolean(String attributeName, Scraper scraper) {
        String stringValue = evaluateAttribute(attributeName, scraper);
        if (stringValue != null) {
            return evaluateAttributeAsBoolean(attributeName, false, scraper);
        }
        return null;
    }

    /**
     * Same pattern as the boolean helper. The fallback 0 applies only when a value exists, and an
     * absent attribute yields null.
     */
    private Integer evaluateNullableAttributeAsInteger(String attributeName, Scraper scraper) {
        String stringValue = evaluateAttribute(attributeName, scraper);
        if (stringValue != null) {
            return evaluateAttributeAsInteger(attributeName, 0, scraper);
        }
        return null;
    }

    /**
     * Same pattern, with a fallback of 0.0 for a present value and null for an absent attribute.
     */
    private Double evaluateNullableAttributeAsDouble(String attributeName, Scraper scraper) {
        String stringValue = evaluateAttribute(attributeName, scraper);
        if (stringValue != null) {
            return evaluateAttributeAsDouble(attributeName, 0d, scraper);
        }
        return null;
    }
}
