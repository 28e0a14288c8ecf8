package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.enums.DataStoreColumnType;

/**
 * One value of a data store row: its column, the column's type, the value and, for a date or
 * timestamp given as text, the format to read it by.
 */
public class DataStoreValue {

    private String columnName;
    private DataStoreColumnType columnType;
    private Object value;
    private String format;

    /**
     * This creates an empty value with every field null until set.
     */
    public DataStoreValue() {
    }

    /**
     * This leaves format null. DataStoreRow.addValue builds its values through this form.
     */
    public DataStoreValue(String columnName, DataStoreColumnType columnType, Object value) {
        this.columnName = columnName;
        this.columnType = columnType;
        this.value = value;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public DataStoreColumnType getColumnType() {
        return columnType;
    }

    public void setColumnType(DataStoreColumnType columnType) {
        this.columnType = columnType;
    }

    public Object getValue() {
        return value;
    }

    public String getFormat() {
        return format;
    }
}
