/*
 * Sends an extract request for one document to an automation service and returns the HTTP status
 * and response body as a JSON node variable. The service base URL comes from the context property
 * "automationAppUrl", and the path from the optional api-version attribute; the request body is
 * built from the remaining attributes. If the URL property is absent, no request is made and the
 * result holds status "0" and body "none". Any exception while building or sending the request
 * yields status 502, with the exception text as the body.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.automation;

import com.zallero.crowdcontrol.dorsatix.plugin.DeprecatedMachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.PluginExecutionLoggable;
import com.zallero.crowdcontrol.dorsatix.plugin.automation.model.ExtractRequest;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.dorsatix.notification.DeprecatedFunctionalityLogger;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

@Deprecated
@DeprecatedMachinePlugin(ExtractPlugin.PLUGIN_NAME)
public class ExtractPlugin extends DorsaTixPlugin implements PluginExecutionLoggable {
    private static final Logger logger = LoggerFactory.getLogger(ExtractPlugin.class);

    /**
     * Also passed to the DeprecatedMachinePlugin annotation on this class.
     */
    public static final String PLUGIN_NAME = "automation-extract";
    private static final String MODEL_NAME_ATTRIBUTE = "model-name";
    private static final String MODEL_VERSION_ATTRIBUTE = "model-version";
    private static final String EXPERIMENT_GROUP_ID_ATTRIBUTE = "egid";
    private static final String EXPERIMENT_ID_ATTRIBUTE = "experiment-id";
    private static final String DOCUMENT_ATTRIBUTE = "document";
    private static final String PLUGIN_VERSION_ATTRIBUTE = "api-version";
    private static final String PARAMETERS_ATTRIBUTE = "parameters";

    private static final String EXTRACT_API_DEFAULT_VERSION = "1";
    /**
     * Maps api-version values to path segments; any other version makes getExtractPath throw.
     */
    private static final Map<String, String> EXTRACT_PATH_MAP = ImmutableMap.of(
            "1", "extract",
            "2", "extract-v2"
    );

    public String[] getValidAttributes() {
        // api-version and parameters are accepted but, unlike the others, not required.
        return new String[]{MODEL_NAME_ATTRIBUTE, MODEL_VERSION_ATTRIBUTE, EXPERIMENT_GROUP_ID_ATTRIBUTE, EXPERIMENT_ID_ATTRIBUTE, DOCUMENT_ATTRIBUTE, PLUGIN_VERSION_ATTRIBUTE, PARAMETERS_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{MODEL_NAME_ATTRIBUTE, MODEL_VERSION_ATTRIBUTE, EXPERIMENT_GROUP_ID_ATTRIBUTE, EXPERIMENT_ID_ATTRIBUTE, DOCUMENT_ATTRIBUTE};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        Instant start = Instant.now();
        String extractResponse = "none";
        int httpState = 0;

        DeprecatedFunctionalityLogger.logDeprecatedPlugin(getName(), context);

        String automationUrl = DorsaTixUtil.getPropertyValue(context, "automationAppUrl");
        if (automationUrl != null) {
            PostMethod postMethod = null;

            try {
                // getExtractPath may throw before postMethod is assigned, which is why the finally
                // block checks for null.
                String extractUrl = automationUrl + "/" + getExtractPath(scraper);
                postMethod = new PostMethod(extractUrl);

                ExtractRequest requestObject = createRequestObject(scraper);
                StringRequestEntity stringRequestEntity = new StringRequestEntity(GsonUtils.GSON.toJson(requestObject), "application/json", "UTF-8");

                postMethod.addRequestHeader("X-BP-Instance-UUID", AutomationPluginUtil.getBpInstanceUuid(context));
                postMethod.addRequestHeader("X-Tenant-Id", AutomationPluginUtil.getTenantId(context));
                postMethod.setRequestEntity(stringRequestEntity);

                HttpClient client = AutomationPluginUtil.getHttpClient();

                // The returned status is stored as-is; a non-2xx status is not treated as an error
                // and its body is still returned.
                httpState = client.executeMethod(postMethod);
                extractResponse = postMethod.getResponseBodyAsString();
            } catch (Exception e) {
                logger.error("Error during model execute request", e);
                extractResponse = e.toString();
                // Every failure, including a bad api-version or malformed parameters JSON, is
                // reported as 502.
                httpState = HttpStatus.SC_BAD_GATEWAY;
            } finally {
                if (postMethod != null) {
                    // Returns the connection to the client on both success and failure.
                    postMethod.releaseConnection();
                }
            }
        }

        Map<String, String> result = new HashMap<>();
        result.put("responseStatus", String.valueOf(httpState));
        result.put("responseBody", extractResponse);

        final Variable extractResult = new NodeVariable(GsonUtils.GSON.toJson(result));

        logPluginSuccessExecution(context, start);
        return extractResult;
    }

    private String getExtractPath(Scraper scraper) {
        // Null, empty or whitespace-only api-version falls back to "1", giving the path "extract";
        // "2" gives "extract-v2"; "3" throws IllegalArgumentException.
        String apiVersion = StringUtils.defaultIfBlank(evaluateAttribute(PLUGIN_VERSION_ATTRIBUTE, scraper), EXTRACT_API_DEFAULT_VERSION);
        String extractPath = EXTRACT_PATH_MAP.get(apiVersion);
        if (extractPath == null) {
            throw new IllegalArgumentException("There is now extract path for extract api version '" + apiVersion + "'");
        }
        return extractPath;
    }

    private ExtractRequest createRequestObject(Scraper scraper) {
        // Missing attributes become empty strings rather than nulls in the request.
        ExtractRequest request = new ExtractRequest()
                .setModelId(CommonUtil.nvl(evaluateAttribute(MODEL_NAME_ATTRIBUTE, scraper), ""))
                .setModelVersion(CommonUtil.nvl(evaluateAttribute(MODEL_VERSION_ATTRIBUTE, scraper), ""))
                .setExperimentGroup(CommonUtil.nvl(evaluateAttribute(EXPERIMENT_GROUP_ID_ATTRIBUTE, scraper), ""))
                .setExperimentId(CommonUtil.nvl(evaluateAttribute(EXPERIMENT_ID_ATTRIBUTE, scraper), ""))
                .setParameters(getParamsMap(scraper));

        if (logger.isInfoEnabled()) {
            logger.info("Request parameters: {}", GsonUtils.GSON.toJson(request));
        }

        // The document is set only after the request is logged, so the logged parameters leave out
        // the document text and only its length is logged below.
        request.setDocument(CommonUtil.nvl(evaluateAttribute(DOCUMENT_ATTRIBUTE, scraper), ""));
        logger.info("Document size: {} symbols", request.getDocument() != null ? request.getDocument().length() : 0);

        return request;
    }

    private Map<String, Object> getParamsMap(Scraper scraper) {
        String params = CommonUtil.nvl(evaluateAttribute(PARAMETERS_ATTRIBUTE, scraper), "");
        Map<String, Object> paramsMap = GsonUtils.GSON.fromJson(params, GsonUtils.TYPE_MAP_STRING_OBJECT);
        // If parsing yields null, as it can for an empty attribute, an empty map is sent instead;
        // invalid JSON throws, and executePlugin catches that.
        return paramsMap == null ? new HashMap<>() : paramsMap;
    }
}
