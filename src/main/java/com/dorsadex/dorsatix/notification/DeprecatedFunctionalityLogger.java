/*
 * Writes warnings to a single SLF4J logger through two static methods. One covers a deprecated
 * plugin and the other a deprecated attribute of a plugin. The warnings go to the log only.
 */
package com.dorsadex.dorsatix.notification;

import org.dorsatix.runtime.ScraperContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tells bot authors that a configuration uses deprecated functionality. */
public final class DeprecatedFunctionalityLogger {

    private static final Logger logger = LoggerFactory.getLogger(DeprecatedFunctionalityLogger.class);

    private DeprecatedFunctionalityLogger() {
    }

    public static void logDeprecatedPlugin(String pluginName, ScraperContext context) {
        logger.warn("Plugin '{}' is deprecated and will be removed; please update the configuration", pluginName);
    }

    public static void logDeprecatedPluginAttribute(String pluginName, String attributeName, ScraperContext context) {
        // The attribute comes before the plugin name here, matching the order of the placeholders
        // in the message.
        logger.warn("Attribute '{}' of plugin '{}' is deprecated and will be removed; please update the configuration",
                attributeName, pluginName);
    }
}
