package com.zallero.crowdcontrol.dorsatix;

import com.dorsadex.bot.execution.api.v1.utils.DorsaTixUtil;
import com.zallero.crowdcontrol.dorsatix.example.ExampleHost;

import java.util.Map;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.variables.Variable;

/** Runs a configuration through the engine with the project's plugins registered, as the host does. */
public final class TestRuns {

    static {
        // Plugins are registered once, when the class loads, before any body is parsed, so plugin
        // tags resolve.
        ExampleHost.registerPlugins();
    }

    private TestRuns() {
    }

    /** Runs {@code <config>body</config>} after putting the given variables into the context. */
    public static Scraper run(String body, Map<String, ?> context) {
        Scraper scraper = DorsaTixUtil.createScraperFromContent("<config>" + body + "</config>");
        // Variables are added before execute so the body can reference them as ${name}.
        context.forEach(scraper::addVariableToContext);
        scraper.execute();
        return scraper;
    }

    public static Scraper run(String body) {
        return run(body, Map.of());
    }

    /** Runs the body and gives the context variable "result". */
    public static Variable result(String body, Map<String, ?> context) {
        // The body is wrapped in a var-def named "result", so the caller gets whatever the body
        // evaluates to.
        return run("<var-def name=\"result\">" + body + "</var-def>", context).getContext().getVar("result");
    }

    public static Variable result(String body) {
        return result(body, Map.of());
    }
}
