package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.enums.DataStoreColumnType;

import java.util.ArrayList;
import java.util.List;

/** A row to write into a data store, as JSON {"values":[{"columnName":..,"columnType":..,"value":..,"format":..}]}. */
public class DataStoreRow {

    private List<DataStoreValue> values = new ArrayList<>();

    public List<DataStoreValue> getValues() {
        return values;
    }

    /**
     * Values keep insertion order, and that order sets the column order of getColumnNames and
     * getColumnsDescription.
     */
    public void addValue(String columnName, DataStoreColumnType columnType, Object value) {
        values.add(new DataStoreValue(columnName, columnType, value));
    }

    /** The column names in the order of the values. */
    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>(values.size());
        for (DataStoreValue value : values) {
            names.add(value.getColumnName());
        }
        return names;
    }

    /** Name and JDBC type of each column, in the order of the values. */
    public DbColumnDescriptionDTO[] getColumnsDescription() {
        DbColumnDescriptionDTO[] descriptions = new DbColumnDescriptionDTO[values.size()];
        for (int i = 0; i < descriptions.length; i++) {
            DataStoreValue value = values.get(i);
            // For example, a TEXT value gives Types.NVARCHAR. A value without a column type fails
            // here with a NullPointerException.
            descriptions[i] = new DbColumnDescriptionDTO(value.getColumnName(), value.getColumnType().getSqlType());
        }
        return descriptions;
    }
}
