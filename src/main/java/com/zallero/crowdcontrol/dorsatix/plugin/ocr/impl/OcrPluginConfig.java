/*
 * A plain holder of two values fixed at construction; it does no range checks, so zero or negative
 * values reach polling unchanged.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

/** Completion polling settings of one {@code <ocr>} run, in seconds. */
public class OcrPluginConfig {

    private final int completionPollingTimeoutSeconds;
    private final int completionPollingIntervalSeconds;

    /**
     * Timeout comes first, then interval; both are ints, so swapped arguments still compile.
     */
    public OcrPluginConfig(int completionPollingTimeoutSeconds, int completionPollingIntervalSeconds) {
        this.completionPollingTimeoutSeconds = completionPollingTimeoutSeconds;
        this.completionPollingIntervalSeconds = completionPollingIntervalSeconds;
    }

    public int getCompletionPollingTimeoutSeconds() {
        return completionPollingTimeoutSeconds;
    }

    public int getCompletionPollingIntervalSeconds() {
        return completionPollingIntervalSeconds;
    }
}
