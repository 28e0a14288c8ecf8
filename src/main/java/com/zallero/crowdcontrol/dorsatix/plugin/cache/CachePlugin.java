package com.zallero.crowdcontrol.dorsatix.plugin.cache;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.Variable;

/**
 * Gives the value cached under the key; the body runs only when the key is not cached. The cache
 * is this process's own (not distributed).
 */
public class CachePlugin extends DorsaTixPlugin {

    private static final String KEY = "key";

    @Override
    public String getName() {
        return "cache";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        // The body runs at most once per key in this process, through the single shared cache.
        // Every later use of the same key gets that first result, whichever configuration asks.
        return (Variable) InMemoryCacheHolder.getInstance()
                .getOrCompute(evaluateAttribute(KEY, scraper), () -> executeBody(scraper, scraperContext));
    }

    /**
     * The key is the only attribute this plugin accepts.
     */
    public String[] getValidAttributes() {
        return new String[]{KEY};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{KEY};
    }
}
