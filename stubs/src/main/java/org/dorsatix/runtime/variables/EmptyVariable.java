// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.variables;

import java.util.Collections;
import java.util.List;

/** No value. */
public class EmptyVariable extends Variable {

    @Override
    public Object getWrappedObject() {
        return null;
    }

    @Override
    public List<Variable> toList() {
        return Collections.emptyList();
    }
}
