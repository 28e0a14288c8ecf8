// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.scripting;

import bsh.EvalError;
import bsh.Interpreter;
import org.dorsatix.exception.PluginException;

/** BeanShell scripts. */
public class BeanShellScriptEngine extends ScriptEngine {

    private final Interpreter interpreter = new Interpreter();

    public BeanShellScriptEngine(ScriptEngineConfiguration configuration) {
        if (configuration != null) {
            configuration.getVariables().forEach(this::setVariable);
        }
    }

    @Override
    public void setVariable(String name, Object value) {
        try {
            interpreter.set(name, value);
        } catch (EvalError e) {
            throw new PluginException("Can not set variable " + name, e);
        }
    }

    @Override
    protected Object evaluate(String expression) {
        try {
            return interpreter.eval(expression);
        } catch (EvalError e) {
            throw new PluginException("Can not evaluate " + expression, e);
        }
    }
}
