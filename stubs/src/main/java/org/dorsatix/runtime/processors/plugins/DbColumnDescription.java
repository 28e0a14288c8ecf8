// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.processors.plugins;

/** Name and java.sql.Types type of a column. */
public class DbColumnDescription {

    private final String name;
    private final int type;

    public DbColumnDescription(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
