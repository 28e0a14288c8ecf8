// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.variables;

import org.dorsatix.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** An ordered list of variables; its wrapped object is the list of their wrapped objects. */
public class ListVariable extends Variable {

    private final List<Variable> list = new ArrayList<>();

    public ListVariable() {
    }

    public ListVariable(List<?> items) {
        for (Object item : items) {
            addVariable(CommonUtil.createVariable(item));
        }
    }

    public void addVariable(Variable variable) {
        list.add(variable);
    }

    public Variable get(int index) {
        return list.get(index);
    }

    @Override
    public List<Variable> toList() {
        return list;
    }

    @Override
    public Object getWrappedObject() {
        return list.stream().map(Variable::getWrappedObject).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return list.stream().map(Variable::toString).collect(Collectors.joining());
    }
}
