/*
 * Runs its body and gives the result to the scraper's script engine under the name attribute. It
 * returns either the body or the value of an optional return expression, which is evaluated after
 * that assignment. extractWrappedObject turns body variables into plain Java values, recursing
 * into lists. toNativeList makes each list a JavaScript array when the engine is the JavaScript
 * one, so scripts can use it as an array directly.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.script;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.scripting.JavascriptScriptEngine;
import org.dorsatix.runtime.scripting.ScriptEngine;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

@MachinePlugin
public class ScriptVarPlugin extends DorsaTixPlugin {
    public static final String SCRIPT_VAR = "script-var";
    public static final String NAME_ATTR = "name";
    public static final String RETURN_ATTR = "return";

    @Override
    public String getName() {
        return SCRIPT_VAR;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{
                NAME_ATTR,
                RETURN_ATTR
        };
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME_ATTR};
    }

    @Override
    public Variable executePlugin(final Scraper scraper, final ScraperContext context) {
        String name = evaluateAttribute(NAME_ATTR, scraper);
        Variable body = ProcessorUtils.executeBodyStrictly(scraper, context, elementDef.getOperationDefs());
        ScriptEngine scriptEngine = scraper.getScriptEngine();
        Object value = extractWrappedObject(body, scriptEngine);
        scriptEngine.setVariable(name, value);
        // The attribute's presence decides, not its value. The variable is set in both cases, so
        // the return expression can read it.
        if (getAttributes().containsKey(RETURN_ATTR)) {
            String returnExpression = evaluateAttribute(RETURN_ATTR, scraper);
            return CommonUtil.createVariable(scriptEngine.eval(returnExpression, null));
        }
        return body;
    }

    private static Object extractWrappedObject(final Variable variable, final ScriptEngine scriptEngine) {
        // A null or empty body reaches the script as null.
        if (variable == null || variable instanceof EmptyVariable) {
            return null;
        }
        // Each element is converted on its own, so a list holding "a" and a nested list of "b" and
        // "c" becomes a two-level structure with both levels converted.
        if (variable instanceof ListVariable) {
            ListVariable listVariable = (ListVariable) variable;
            List<Object> result = new ArrayList<>();
            for (Variable v : listVariable.toList()) {
                result.add(extractWrappedObject(v, scriptEngine));
            }
            return toNativeList(scriptEngine, result);
        }
        return variable.getWrappedObject();
    }

    /**
     * Rhino's NativeArray implements List, so both branches satisfy the return type; engines other
     * than the JavaScript one get the source ArrayList itself.
     */
    static List<Object> toNativeList(final ScriptEngine scriptEngine, final List<Object> source) {
        if (scriptEngine instanceof JavascriptScriptEngine) {
            return new NativeArray(source.toArray());
        } else {
            return source;
        }
    }
}
