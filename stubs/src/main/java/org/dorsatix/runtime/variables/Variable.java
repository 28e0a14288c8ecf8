// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.variables;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** A value that processors hand to each other. */
public abstract class Variable {

    public abstract Object getWrappedObject();

    public abstract List<Variable> toList();

    public byte[] toBinary() {
        Object wrapped = getWrappedObject();
        if (wrapped instanceof byte[]) {
            return (byte[]) wrapped;
        }
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        Object wrapped = getWrappedObject();
        if (wrapped == null) {
            return "";
        }
        if (wrapped instanceof byte[]) {
            return new String((byte[]) wrapped, StandardCharsets.UTF_8);
        }
        return wrapped.toString();
    }
}
