// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/** JavaScript through Rhino; Java classes are reachable as Packages.x.y.Z. */
public class JavascriptScriptEngine extends ScriptEngine {

    private final ScriptableObject scope;

    public JavascriptScriptEngine() {
        Context cx = Context.enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    @Override
    public void setVariable(String name, Object value) {
        Context cx = Context.enter();
        try {
            if (value instanceof NativeArray && ((NativeArray) value).getPrototype() == null) {
                // an array made outside the scope gets the scope's Array prototype
                ((NativeArray) value).setParentScope(scope);
                ((NativeArray) value).setPrototype(ScriptableObject.getArrayPrototype(scope));
            }
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
        } finally {
            Context.exit();
        }
    }

    @Override
    protected Object evaluate(String expression) {
        Context cx = Context.enter();
        try {
            Object result = cx.evaluateString(scope, expression, "script", 1, null);
            if (result instanceof Wrapper) {
                return ((Wrapper) result).unwrap();
            }
            return result instanceof Undefined ? null : result;
        } finally {
            Context.exit();
        }
    }
}
