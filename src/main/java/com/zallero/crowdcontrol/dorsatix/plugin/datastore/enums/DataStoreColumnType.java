package com.zallero.crowdcontrol.dorsatix.plugin.datastore.enums;

import java.sql.Types;

/** Types of data store columns, each with the JDBC type of its column. */
public enum DataStoreColumnType {
    /**
     * TEXT maps to NVARCHAR, the national-character string type, not to VARCHAR.
     */
    TEXT(Types.NVARCHAR),
    INTEGER(Types.INTEGER),
    DATE(Types.DATE),
    TIMESTAMP(Types.TIMESTAMP);

    private final int sqlType;

    DataStoreColumnType(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getSqlType() {
        return sqlType;
    }
}
