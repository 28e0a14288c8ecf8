package com.zallero.crowdcontrol.dorsatix.plugin.datastore.service;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreRow;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DbRowDTO;
import com.dorsadex.utils.database.QuotingStrategy;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

/**
 * Queries and changes of a SQL data store. The forms that take a connection run on it and leave it
 * open (a transaction's connection); the others use a connection of their own.
 */
public interface IDatabaseDataStoreService {

    /**
     * Each DbRowDTO pairs its values with the column descriptions of the result.
     */
    List<DbRowDTO> executeSelectQuery(int maxRows, String query) throws SQLException;

    List<DbRowDTO> executeSelectQuery(int maxRows, String query, Connection connection) throws SQLException;

    boolean executeQuery(String query) throws SQLException;

    boolean executeQuery(String query, Connection connection) throws SQLException;

    /**
     * This gives the count of rows the statement changed. The data store name and audit context go
     * with it for the audit record.
     */
    int executeUpdateQuery(String query, String dataStoreName, DataStoreAuditContext auditContext) throws SQLException;

    int executeUpdateQuery(String query, String dataStoreName, Connection connection, DataStoreAuditContext auditContext) throws SQLException;

    /** Inserts the row and gives its generated id. */
    Long insertRow(String dataStoreName, DataStoreRow row, DataStoreAuditContext auditContext) throws SQLException, ParseException;

    Long insertRow(String dataStoreName, DataStoreRow row, Connection connection, DataStoreAuditContext auditContext) throws SQLException, ParseException;

    boolean isSelectQuery(String query);

    boolean isUpdateQuery(String query);

    boolean isDeleteQuery(String query);

    /**
     * This is the quoting of identifiers in this store's SQL.
     */
    QuotingStrategy getQuotingStrategy();
}
