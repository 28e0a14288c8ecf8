// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.processors.plugins;

import org.dorsatix.runtime.variables.NodeVariable;

import java.util.LinkedHashMap;
import java.util.Map;

/** One database-like row: column descriptions with their values; wraps the row as a map. */
public class DbRowVariable extends NodeVariable {

    private final DbColumnDescription[] columnDescriptions;
    private final Object[] data;

    public DbRowVariable(DbColumnDescription[] columnDescriptions, Object[] data) {
        super(toMap(columnDescriptions, data));
        this.columnDescriptions = columnDescriptions;
        this.data = data;
    }

    private static Map<String, Object> toMap(DbColumnDescription[] columnDescriptions, Object[] data) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < columnDescriptions.length; i++) {
            map.put(columnDescriptions[i].getName(), i < data.length ? data[i] : null);
        }
        return map;
    }

    public DbColumnDescription[] getColumnDescriptions() {
        return columnDescriptions;
    }

    public Object[] getData() {
        return data;
    }
}
