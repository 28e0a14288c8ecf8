package com.zallero.crowdcontrol.dorsatix.plugin.script;

import org.dorsatix.definition.IElementDef;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.Variable;

/**
 * Static helpers for plugins that run body element definitions. The private constructor keeps it
 * from being instantiated.
 */
public final class ProcessorUtils {

    private ProcessorUtils() {
    }

    /**
     * Runs the body elements in order and gives their result: one result as is, several as a
     * list. A failing element stops the run.
     */
    public static Variable executeBodyStrictly(Scraper scraper, ScraperContext context, IElementDef[] defs) {
        return scraper.executeBody(defs);
    }
}
