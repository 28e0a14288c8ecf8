// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.templaters;

import org.dorsatix.definition.IElementDef;
import org.dorsatix.runtime.scripting.ScriptEngine;

/** Replaces each ${expression} of a text by the expression's value. */
public final class BaseTemplater {

    private BaseTemplater() {
    }

    public static String execute(String text, ScriptEngine engine, IElementDef elementDef) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int position = 0;
        int start;
        while ((start = text.indexOf("${", position)) >= 0) {
            int depth = 0;
            int end = -1;
            for (int i = start + 2; i < text.length() && end < 0; i++) {
                char c = text.charAt(i);
                if (c == '{') {
                    depth++;
                } else if (c == '}') {
                    if (depth == 0) {
                        end = i;
                    }
                    depth--;
                }
            }
            if (end < 0) {
                break;
            }
            result.append(text, position, start);
            Object value = engine.eval(text.substring(start + 2, end));
            result.append(value == null ? "" : value.toString());
            position = end + 1;
        }
        return result.append(text.substring(position)).toString();
    }
}
