package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

/** One row of a query result: the columns and the row's values in the same order. */
public class DbRowDTO {

    private final DbColumnDescriptionDTO[] columnDescriptions;
    private final Object[] data;

    /**
     * Both arrays are kept as given, not copied. data[i] belongs to columnDescriptions[i].
     */
    public DbRowDTO(DbColumnDescriptionDTO[] columnDescriptions, Object[] data) {
        this.columnDescriptions = columnDescriptions;
        this.data = data;
    }

    public DbColumnDescriptionDTO[] getColumnDescriptions() {
        return columnDescriptions;
    }

    public Object[] getData() {
        return data;
    }
}
