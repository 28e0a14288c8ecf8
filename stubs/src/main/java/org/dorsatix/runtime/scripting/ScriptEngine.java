// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.scripting;

import org.dorsatix.runtime.ScraperContext;

import java.util.Map;

/**
 * Evaluates expressions of a configuration. The scraper's context variables are visible under
 * their names; evaluation gives plain Java objects.
 */
public abstract class ScriptEngine {

    private ScraperContext context;

    public void setContext(ScraperContext context) {
        this.context = context;
    }

    public abstract void setVariable(String name, Object value);

    protected abstract Object evaluate(String expression);

    public Object eval(String expression) {
        if (context != null) {
            context.getVariables().forEach(this::setVariable);
        }
        return evaluate(expression);
    }

    /** Evaluates with the given variables set first. */
    public Object eval(String expression, Map<String, Object> variables) {
        if (variables != null) {
            variables.forEach(this::setVariable);
        }
        return eval(expression);
    }
}
