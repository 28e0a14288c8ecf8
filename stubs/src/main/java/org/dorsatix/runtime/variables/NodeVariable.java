// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.variables;

import java.util.Collections;
import java.util.List;

/** Wraps a single object. */
public class NodeVariable extends Variable {

    private final Object data;

    public NodeVariable(Object data) {
        this.data = data;
    }

    @Override
    public Object getWrappedObject() {
        return data;
    }

    @Override
    public List<Variable> toList() {
        return Collections.singletonList(this);
    }
}
