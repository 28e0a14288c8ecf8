/*
 * Base for the AutoML plugins: executePlugin first requires a non-blank automlServicesEndpoint
 * property, then hands control to the subclass's executeAutoMlPlugin. Subclasses build a client
 * per call, tag each request with a fresh correlation id and finish through buildResult, which
 * serializes a status/body map to JSON. Every subclass inherits "version" as required and
 * "timeout" as optional.
 */
package com.dorsadex.dorsatix.plugin.automl;

import com.zallero.crowdcontrol.dorsatix.plugin.PluginExecutionLoggable;
import com.zallero.crowdcontrol.dorsatix.plugin.automation.AutomationPluginUtil;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.dorsadex.spa.automl.client.AutoMlServicesClient;
import com.dorsadex.spa.automl.client.AutoMlServicesClientFactory;
import com.dorsadex.spa.automl.client.AutoMlServicesConnectionConfig;
import com.dorsadex.utils.gson.GsonUtils;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

public abstract class AutoMlAbstractPlugin extends DorsaTixPlugin implements PluginExecutionLoggable {

    private static final String PLUGIN_VERSION_ATTRIBUTE = "version";
    private static final String TIMEOUT_ATTRIBUTE = "timeout";

    protected static final String OUT_FIELD_STATUS = "status";
    protected static final String OUT_FIELD_BODY = "body";
    protected static final String OUT_FIELD_CORRELATION_ID = "correlationId";

    public String[] getValidAttributes() {
        return new String[]{PLUGIN_VERSION_ATTRIBUTE, TIMEOUT_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{PLUGIN_VERSION_ATTRIBUTE};
    }

    /**
     * Final, so no subclass can skip the endpoint check; its IllegalStateException is thrown
     * before any subclass try block, so it propagates instead of becoming a status in the result.
     */
    @Override
    public final Variable executePlugin(Scraper scraper, ScraperContext context) {
        checkAutoMlServicesConfiguration(context);

        return executeAutoMlPlugin(scraper, context);
    }

    protected abstract Variable executeAutoMlPlugin(Scraper scraper, ScraperContext context);

    protected void checkAutoMlServicesConfiguration(ScraperContext context) {
        final String endpoint = DorsaTixUtil.getPropertyValue(context, "automlServicesEndpoint");
        if (StringUtils.isBlank(endpoint)) {
            throw new IllegalStateException("AutoML services endpoint is not provided.");
        }
    }

    /**
     * Reads the same endpoint property the check validated and builds a client with no
     * authentication and no retries, so each call makes one attempt. The timeout attribute is used
     * for both values passed to withTimeout.
     */
    protected AutoMlServicesClient initAutoMlServicesClient(Scraper scraper, ScraperContext context) {
        final String endpoint = DorsaTixUtil.getPropertyValue(context, "automlServicesEndpoint");
        final AutoMlServicesConnectionConfig.Builder connectionConfigBuilder = AutoMlServicesConnectionConfig.withoutAuthentication(endpoint);

        int timeout = getTimeout(scraper);
        final AutoMlServicesConnectionConfig connectionConfig = connectionConfigBuilder.withoutRetry()
                .withTimeout(timeout, timeout).build();
        return AutoMlServicesClientFactory.create(connectionConfig);
    }

    /**
     * A new random id per request; subclasses report the id found in the response metadata, not
     * this one.
     */
    protected UUID generateCorrelationId() {
        return UUID.randomUUID();
    }

    /**
     * Subclasses call this on success and error paths alike, so the execution log call runs for
     * every completed request, whatever its status.
     */
    protected Variable buildResult(String status, Object body, Instant start, ScraperContext context) {
        final Map<String, Object> result = new HashMap<>();
        result.put(OUT_FIELD_STATUS, status);
        result.put(OUT_FIELD_BODY, body);

        Variable extractResult = new NodeVariable(GsonUtils.GSON.toJson(result));
        logPluginSuccessExecution(context, start);
        return extractResult;
    }

    String getBpInstanceUuid(ScraperContext context) {
        return AutomationPluginUtil.getBpInstanceUuid(context);
    }


    /**
     * 0 is passed as the default when the timeout attribute is absent.
     */
    private int getTimeout(Scraper scraper) {
        return evaluateAttributeAsInteger(TIMEOUT_ATTRIBUTE, 0, scraper);
    }

}
