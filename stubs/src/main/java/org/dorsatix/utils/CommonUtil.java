// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.utils;

import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

import java.util.Arrays;
import java.util.List;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static String nvl(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    /** "true", "yes", "on" and "1" are true; a blank value gives the default. */
    public static boolean getBooleanValue(String value, boolean defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        String v = value.trim().toLowerCase();
        return "true".equals(v) || "yes".equals(v) || "on".equals(v) || "1".equals(v);
    }

    /** Wraps an object: a variable stays as it is, a list or array becomes a list variable. */
    public static Variable createVariable(Object value) {
        if (value == null) {
            return new EmptyVariable();
        } else if (value instanceof Variable) {
            return (Variable) value;
        } else if (value instanceof List) {
            return new ListVariable((List<?>) value);
        } else if (value instanceof Object[]) {
            return new ListVariable(Arrays.asList((Object[]) value));
        }
        return new NodeVariable(value);
    }
}
