// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime;

import org.dorsatix.runtime.variables.Variable;

import java.util.LinkedHashMap;
import java.util.Map;

/** The named variables of one run. */
public class ScraperContext {

    private final Scraper scraper;
    private final Map<String, Variable> variables = new LinkedHashMap<>();

    public ScraperContext(Scraper scraper) {
        this.scraper = scraper;
    }

    public Scraper getScraper() {
        return scraper;
    }

    public Variable getVar(String name) {
        return variables.get(name);
    }

    public void setVar(String name, Variable value) {
        variables.put(name, value);
    }

    /** The variable of that name, or null. */
    public Object get(String name) {
        return variables.get(name);
    }

    public Map<String, Variable> getVariables() {
        return variables;
    }
}
