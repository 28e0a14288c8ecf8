/*
 * An immutable pair built by DataStoreRow.getColumnsDescription, where TEXT maps to
 * Types.NVARCHAR. It is also carried by each DbRowDTO.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

/** Name and JDBC type (java.sql.Types) of a column. */
public class DbColumnDescriptionDTO {

    private final String name;
    private final int type;

    public DbColumnDescriptionDTO(String name, int type) {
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
