// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.processors.plugins;

/** A column's name; its java.sql.Types type is not read. */
public class DbColumnDescription {

    private final String name;

    public DbColumnDescription(String name, int type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
