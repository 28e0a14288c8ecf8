/*
 * Provides default methods that log a plugin's outcome. An implementer captures an Instant before
 * running, then passes it to the success or failure method. The elapsed time is measured from that
 * instant to the moment of the call. For example, a start 250 ms earlier logs "executed
 * successfully in 250 ms".
 */
package com.zallero.crowdcontrol.dorsatix.plugin;

import java.time.Duration;
import java.time.Instant;

import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs how a plugin's execution ended and how long it took. */
public interface PluginExecutionLoggable {

    /**
     * An interface field is implicitly static. Every implementer therefore logs under this
     * interface's logger name rather than its own class's.
     */
    Logger EXECUTION_LOGGER = LoggerFactory.getLogger(PluginExecutionLoggable.class);

    default void logPluginSuccessExecution(ScraperContext context, Instant start) {
        EXECUTION_LOGGER.info("Plugin '{}' executed successfully in {} ms", pluginName(), Duration.between(start, Instant.now()).toMillis());
    }

    default void logPluginFailExecution(ScraperContext context, Instant start) {
        EXECUTION_LOGGER.warn("Plugin '{}' failed after {} ms", pluginName(), Duration.between(start, Instant.now()).toMillis());
    }

    /**
     * Uses getName when the implementer is a DorsaTixPlugin, and the simple class name otherwise.
     */
    private String pluginName() {
        return this instanceof DorsaTixPlugin ? ((DorsaTixPlugin) this).getName() : getClass().getSimpleName();
    }
}
