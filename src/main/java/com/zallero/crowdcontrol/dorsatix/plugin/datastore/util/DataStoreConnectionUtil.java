package com.zallero.crowdcontrol.dorsatix.plugin.datastore.util;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.DataStoreConnectionPlugin;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.processors.BaseProcessor;

public final class DataStoreConnectionUtil {

    private DataStoreConnectionUtil() {
    }

    /**
     * The nearest connection plugin that runs the running processor and defines a connection (has
     * a url), or null. The running processor itself is not considered.
     */
    public static DataStoreConnectionPlugin getDataStoreConnectionPlugin(Scraper scraper) {
        // The search starts at the parent, so a connection plugin that looks itself up does not
        // find itself.
        BaseProcessor processor = scraper.getParentRunningProcessor(scraper.getRunningProcessor());
        while (processor != null) {
            // A connection plugin without a url is skipped, so the search goes on to an outer one
            // that defines the connection.
            if (processor instanceof DataStoreConnectionPlugin
                    && ((DataStoreConnectionPlugin) processor).getDatabaseProperties(scraper) != null) {
                return (DataStoreConnectionPlugin) processor;
            }
            processor = scraper.getParentRunningProcessor(processor);
        }
        return null;
    }
}
