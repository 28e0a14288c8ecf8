/*
 * Helper for JDBC row mapping.
 */
package com.dorsadex.utils.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

public final class RowMapperUtils {

    private RowMapperUtils() {

    }

    /**
     * Call right after a ResultSet getter: wasNull refers to the last column read.
     */
    public static <T> void setNullIfNull(ResultSet resultSet, Consumer<T> setter) throws SQLException {
        if (resultSet.wasNull()) {
            setter.accept(null);
        }
    }
}
