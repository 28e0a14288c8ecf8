// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.scripting;

import java.util.HashMap;
import java.util.Map;

/** Variables that a new script engine starts with. */
public class ScriptEngineConfiguration {

    private final Map<String, Object> variables = new HashMap<>();

    public Map<String, Object> getVariables() {
        return variables;
    }
}
