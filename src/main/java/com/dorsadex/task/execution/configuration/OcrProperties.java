/*
 * Holds OCR API and token cache settings read from Spring properties, each marked @Secret.
 */
package com.dorsadex.task.execution.configuration;

import com.dorsadex.secretmanagement.integration.spring.annotation.Secret;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OcrProperties {

    /**
     * Public so other code can refer to the same key that builds the placeholder below.
     */
    public static final String OCR_URL = "ocr.api.base_url";

    @Value("${" + OCR_URL + ":#{null}}")
    @Secret
    private String apiBaseUrl;

    /**
     * The polling interval, polling timeout and token reuse period have no default, so each
     * property must be set and must parse as an int.
     */
    @Value("${ocr.completion_polling.interval.seconds}")
    @Secret
    private int completionPollingIntervalSeconds;

    @Value("${ocr.completion_polling.timeout.seconds}")
    @Secret
    private int completionPollingTimeoutSeconds;

    @Value("${jwt.cache.token_reuse_period.minutes}")
    @Secret
    private int tokenReusePeriodMinutes;

    public int getCompletionPollingTimeoutSeconds() {
        return completionPollingTimeoutSeconds;
    }

    public int getCompletionPollingIntervalSeconds() {
        return completionPollingIntervalSeconds;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public int getTokenReusePeriodMinutes() {
        return tokenReusePeriodMinutes;
    }
}
