/*
 * Runs SQL through a DataSource: select queries whose results become DbRowDTO lists, plain
 * statements, update or delete statements recorded in an audit table, and parameterised single-row
 * inserts that return the generated key. Each operation has an overload that borrows a connection
 * from the DataSource and closes it with try-with-resources. That overload delegates to a sibling
 * taking a caller-supplied Connection, which is used but never closed here, so inserts and audit
 * records can share one transaction. When the audit context enables it, audit rows go into
 * data_store_audit on the same connection as the change they describe. The quoting strategy is
 * resolved lazily from the database product name and cached in a field.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore.service;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreRow;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreValue;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DbColumnDescriptionDTO;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DbRowDTO;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.enums.DataStoreAction;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception.InvalidDateFormatException;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.util.DataStoreUtils;
import com.dorsadex.utils.database.DoubleQuotesQuotingStrategy;
import com.dorsadex.utils.database.QuotingStrategy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DatabaseDataStoreService implements IDatabaseDataStoreService {

    private static final String INSERT_ROW = "INSERT INTO %s (%s) VALUES (%s) ";

    /**
     * (?is) makes the match case-insensitive and lets '.' span line breaks, and ^\s* allows
     * leading whitespace. Because String.matches must cover the whole text, the trailing .*
     * absorbs the rest of a multi-line query.
     */
    private static final String SELECT_QUERY_PATTERN = "(?is)^\\s*select.*";

    private static final String UPDATE_QUERY_PATTERN = "(?is)^\\s*update.*";

    private static final String DELETE_QUERY_PATTERN = "(?is)^\\s*delete.*";

    private final DataSource dataSource;

    /**
     * This starts as null and is filled on the first successful call to getQuotingStrategy.
     */
    private QuotingStrategy quotingStrategy;

    public DatabaseDataStoreService(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<DbRowDTO> executeSelectQuery(int maxRows, String query) throws SQLException {
        try (
             Connection connection = getConnection()) {
            return executeSelectQuery(maxRows, query, connection);
        }
    }

    @Override
    public List<DbRowDTO> executeSelectQuery(int maxRows, String query, Connection connection) throws SQLException {
        List<DbRowDTO> resultData = new ArrayList<>();
        try (
             Statement statement = connection.createStatement()) {
            // A maxRows of zero or less leaves the driver's default limit in place.
            if (maxRows > 0) {
                statement.setMaxRows(maxRows);
            }
            boolean result = statement.execute(query);
            // execute returns false when the statement produced an update count instead of a
            // result set, and the method then returns the empty list.
            if (result) {
                try (
                     ResultSet resultSet = statement.getResultSet()) {
                    resultData = extractResult(resultSet);
                }
            }
        }
        return resultData;
    }

    @Override
    public boolean executeQuery(String query) throws SQLException {
        try (
             Connection connection = getConnection()) {
            return executeQuery(query, connection);
        }
    }

    @Override
    public boolean executeQuery(String query, Connection connection) throws SQLException {
        try (
             Statement statement = connection.createStatement()) {
            statement.execute(query);
        }
        // The method returns true whenever execute did not throw, whatever the statement returned.
        return true;
    }

    @Override
    public int executeUpdateQuery(String query, String dataStoreName, DataStoreAuditContext auditContext) throws SQLException {
        try (
             Connection connection = getConnection()) {
            return executeUpdateQuery(query, dataStoreName, connection, auditContext);
        }
    }

    @Override
    public int executeUpdateQuery(String query, String dataStoreName, Connection connection, DataStoreAuditContext auditContext) throws SQLException {
        try (
             Statement statement = connection.createStatement()) {
            // The audit action is detected before the update runs, so a query that is neither
            // UPDATE nor DELETE throws IllegalArgumentException without being executed.
            DataStoreAction action = detectActionType(query);

            int modifiedRows = statement.executeUpdate(query);

            // The audit row records the actual number of rows changed, and it is written on the
            // same connection as the update.
            createAuditRecord(connection, dataStoreName, action, modifiedRows, auditContext);
            return modifiedRows;
        }
    }

    @Override
    public Long insertRow(String dataStoreName, DataStoreRow row, DataStoreAuditContext auditContext) throws SQLException, ParseException {
        try (
             Connection connection = getConnection()) {
            return insertRow(dataStoreName, row, connection, auditContext);
        }
    }

    @Override
    public Long insertRow(String dataStoreName, DataStoreRow row, Connection connection, DataStoreAuditContext auditContext) throws SQLException, ParseException {
        String query = generateInsertRowQuery(dataStoreName, row);

        // The audit row is written before the insert with a fixed count of 1. If the audit insert
        // throws, the data row is never inserted.
        createAuditRecord(connection, dataStoreName, DataStoreAction.INSERT_ROW, auditContext);

        try (
             PreparedStatement statement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            mapParams(statement, row);
            statement.executeUpdate();

            try (
                 ResultSet resultSet = statement.getGeneratedKeys()) {
                // Only the first column of the first generated-key row is read. A driver that
                // returns no keys yields null, which InsertDataStorePlugin turns into an
                // exception.
                if (resultSet != null && resultSet.next()) {
                    return resultSet.getLong(1);
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public boolean isSelectQuery(String query) {
        return query.matches(SELECT_QUERY_PATTERN);
    }

    @Override
    public boolean isUpdateQuery(String query) {
        return query.matches(UPDATE_QUERY_PATTERN);
    }

    @Override
    public boolean isDeleteQuery(String query) {
        return query.matches(DELETE_QUERY_PATTERN);
    }

    @Override
    public QuotingStrategy getQuotingStrategy() {
        // A failed lookup returns a DoubleQuotesQuotingStrategy without storing it, so the next
        // call tries the database again.
        if (quotingStrategy == null) {
            try (
                 Connection connection = getConnection()) {
                quotingStrategy = QuotingStrategy.getInstance(connection.getMetaData().getDatabaseProductName());
            } catch (SQLException ex) {
                return new DoubleQuotesQuotingStrategy();

            }
        }
        return quotingStrategy;
    }

    protected void createAuditRecord(Connection connection, String dataStoreName, DataStoreAction action, int modifiedRows, DataStoreAuditContext auditContext) throws SQLException {
        // The audit context is dereferenced here, so callers must pass a non-null context even
        // when auditing is off.
        if (!auditContext.isAuditEnabled()) {
            return;
        }
        String query = "INSERT INTO data_store_audit(data_store_name,action,modified_rows,user_name,modification_date,comment) VALUES (?, ?, ?, ?, ?, ?)";
        try (
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, dataStoreName);
            statement.setString(2, action.name());
            statement.setInt(3, modifiedRows);
            statement.setString(4, auditContext.getUserName());
            // The modification time is taken from the application's clock when the audit row is
            // written, not from the database.
            statement.setTimestamp(5, new Timestamp(new Date().getTime()));
            statement.setString(6, auditContext.getComment());
            statement.executeUpdate();
        }
    }

    private void createAuditRecord(Connection connection, String dataStoreName, DataStoreAction action, DataStoreAuditContext auditContext) throws SQLException {
        createAuditRecord(connection, dataStoreName, action, 1, auditContext);
    }

    /**
     * Placeholders are bound in the order of row.getValues(), the same list whose size sets the
     * placeholder count in generateInsertRowQuery. The counter is incremented before use because
     * JDBC parameter indexes start at 1.
     */
    private void mapParams(PreparedStatement ps, DataStoreRow row) throws SQLException, ParseException {
        int i = 0;
        List<DataStoreValue> values = row.getValues();
        for (DataStoreValue dataStoreValue : values) {
            i++;
            Object value = dataStoreValue.getValue();
            String format = dataStoreValue.getFormat();
            switch (dataStoreValue.getColumnType()) {
                case TEXT:
                    ps.setNString(i, (String) value);
                    break;
                case INTEGER:
                    setIntegerValue(ps, i, value);
                    break;
                case DATE:
                    setDateValue(ps, i, value, format);
                    break;
                case TIMESTAMP:
                    setTimestampValue(ps, i, value, format);
                    break;
                default:
                    ps.setNString(i, (String) value);
                    break;
            }
        }
    }

    /**
     * A Date keeps its millisecond value. A String needs a non-blank pattern such as "yyyy-MM-dd
     * HH:mm:ss" and throws ParseException when it does not match. Anything else, including a
     * String without a format, raises InvalidDateFormatException.
     */
    private void setTimestampValue(PreparedStatement ps, int i, Object value, String format) throws SQLException, ParseException {
        if (value instanceof Date) {
            ps.setTimestamp(i, new Timestamp(((Date) value).getTime()));
        } else if (value instanceof String && StringUtils.isNotBlank(format)) {
            ps.setTimestamp(i, new Timestamp(DateUtils.parseDate((String) value, format).getTime()));
        } else {
            throw new InvalidDateFormatException("Can't parse Timestamp. Please provide correct format or data type");
        }

    }

    /**
     * This follows the same rules as setTimestampValue but binds a java.sql.Date built from the
     * parsed milliseconds.
     */
    private void setDateValue(PreparedStatement ps, int i, Object value, String format) throws SQLException, ParseException {
        if (value instanceof Date) {
            ps.setDate(i, new java.sql.Date(((Date) value).getTime()));
        } else if (value instanceof String && StringUtils.isNotBlank(format)) {
            ps.setDate(i, new java.sql.Date(DateUtils.parseDate((String) value, format).getTime()));
        } else {
            throw new InvalidDateFormatException("Can't parse Date. Please provide correct format or data type");
        }
    }

    private void setIntegerValue(PreparedStatement ps, int i, Object value) throws SQLException {
        // A Double, such as the numbers Gson produces from JSON, is truncated toward zero, so 3.9
        // is bound as 3. A String goes through Integer.parseInt, so "3.5" throws
        // NumberFormatException.
        if (value instanceof Double) {
            ps.setInt(i, ((Double) value).intValue());
        } else if (value instanceof String) {
            ps.setInt(i, Integer.parseInt(value.toString()));
        } else if (value instanceof Integer) {
            ps.setInt(i, (Integer) value);
        }
    }

    private List<DbRowDTO> extractResult(ResultSet resultSet) throws SQLException {
        // A null result set gives an empty list rather than an exception.
        if (resultSet == null) {
            return new ArrayList<>();
        }
        // Column descriptions are read once and shared by every DbRowDTO built from this result
        // set.
        DbColumnDescriptionDTO[] columnDescriptions = getColumnsDescription(resultSet);
        List<DbRowDTO> rows = new ArrayList<>();
        while (resultSet.next()) {
            Object[] rowData = getRowData(resultSet, columnDescriptions);
            rows.add(new DbRowDTO(columnDescriptions, rowData));
        }
        return rows;
    }

    private DbColumnDescriptionDTO[] getColumnsDescription(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metadata = resultSet.getMetaData();
        int columnCount = metadata.getColumnCount();
        DbColumnDescriptionDTO[] colDescs = new DbColumnDescriptionDTO[columnCount];
        for (int i = 1; i <= columnCount; i++) {
            // The column label is used, so a select alias such as "AS total" becomes the column
            // name in the results.
            String colName = metadata.getColumnLabel(i);
            int colType = metadata.getColumnType(i);
            colDescs[i - 1] = new DbColumnDescriptionDTO(colName, colType);
        }
        return colDescs;
    }

    private Object[] getRowData(ResultSet resultSet, DbColumnDescriptionDTO[] colDescs) throws SQLException {
        int columnCount = resultSet.getMetaData().getColumnCount();
        Object[] rowData = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // The reader is chosen by the JDBC type code from the metadata. Any code not listed,
            // such as VARCHAR or CHAR, falls through to getString. The loop index is 0-based for
            // the arrays and shifted by one for the 1-based ResultSet columns.
            switch (colDescs[i].getType()) {
                case Types.NVARCHAR:
                    rowData[i] = resultSet.getNString(i + 1);
                    break;
                case Types.TINYINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                    rowData[i] = resultSet.getInt(i + 1);
                    break;
                case Types.REAL:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.DOUBLE:
                    rowData[i] = resultSet.getDouble(i + 1);
                    break;
                case Types.DATE:
                    rowData[i] = resultSet.getDate(i + 1);
                    break;
                case Types.TIMESTAMP:
                    rowData[i] = resultSet.getTimestamp(i + 1);
                    break;
                case Types.FLOAT:
                    rowData[i] = resultSet.getFloat(i + 1);
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    rowData[i] = resultSet.getBytes(i + 1);
                    break;
                default:
                    rowData[i] = resultSet.getString(i + 1);
                    break;
            }
        }
        return rowData;
    }

    private String generateInsertRowQuery(String dataStoreName, DataStoreRow row) {
        List<String> headers = row.getColumnNames();
        if (headers != null) {
            // double embedded quotes so a column name cannot break out of its quoted identifier
            List<String> escapedHeaders = new ArrayList<>(headers.size());
            for (String header : headers) {
                escapedHeaders.add(StringUtils.replace(header, "\"", "\"\""));
            }
            headers = escapedHeaders;
        }
        // For columns ["name", "a\"b"] and two values, this produces "\"name\", \"a\"\"b\"" and
        // rowParams "?, ?", so the query reads INSERT INTO <table> ("name", "a""b") VALUES (?, ?).
        String headersStr = "\"" + StringUtils.join(headers, "\", \"") + "\"";
        String rowParams = StringUtils.repeat("?", ", ", row.getValues().size());
        // The table name comes from DataStoreUtils.getDataStoreTableName and is not passed through
        // the quote doubling applied to the columns.
        return String.format(INSERT_ROW, DataStoreUtils.getDataStoreTableName(dataStoreName), headersStr, rowParams);
    }

    private Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    private DataStoreAction detectActionType(String query) {
        DataStoreAction action;
        // DELETE is tested before UPDATE, and any other statement, including a SELECT, is
        // rejected. The error message quotes at most 30 characters of the query.
        if (isDeleteQuery(query)) {
            action = DataStoreAction.DELETE_ROW;
        } else if (isUpdateQuery(query)) {
            action = DataStoreAction.MODIFY_ROW;
        } else {
            throw new IllegalArgumentException("Query type is not update/delete " + StringUtils.abbreviate(query, 30));
        }
        return action;
    }

}
