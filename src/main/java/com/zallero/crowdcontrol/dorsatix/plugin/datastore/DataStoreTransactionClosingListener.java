/*
 * Called only from the finally block of DataStoreTransactionPlugin.executePlugin, after the
 * transaction is removed from the scraper, with the Throwable that ended the body or null. Only
 * that argument picks between commit and rollback; the connection is closed on every path.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception.DataStoreProcessingException;

import java.sql.Connection;
import java.sql.SQLException;

import org.dorsatix.runtime.ExecutionFinishListener;
import org.dorsatix.runtime.Scraper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends a data store transaction: commits it, or rolls it back after a failure, and closes its
 * connection. A transaction whose connection is already closed is left alone.
 */
public class DataStoreTransactionClosingListener implements ExecutionFinishListener {

    private static final Logger logger = LoggerFactory.getLogger(DataStoreTransactionClosingListener.class);

    private final DataStoreTransaction transaction;

    public DataStoreTransactionClosingListener(DataStoreTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public void onExecutionFinish(Scraper scraper, Throwable failure) {
        // The connection is expected to be non-null; every later step, including the close in
        // finally, uses it.
        Connection connection = transaction.getConnection();
        try {
            // Returning here still runs the finally block, so close() is called again on an
            // already closed connection, which JDBC treats as a no-op.
            if (connection.isClosed()) {
                return;
            }
            if (failure == null) {
                connection.commit();
            } else {
                logger.warn("Rolling back data store transaction {} after a failure", transaction.getId());
                connection.rollback();
            }
        } catch (SQLException e) {
            // A failed commit or rollback is rethrown with the transaction id, so the log names
            // which transaction was left unfinished.
            throw new DataStoreProcessingException("Can't end data store transaction " + transaction.getId(), e);
        } finally {
            // Closing sits in finally so the connection is released after commit, rollback or a
            // thrown exception. A close failure is only logged, so it does not replace the
            // outcome.
            try {
                connection.close();
            } catch (SQLException e) {
                logger.error("Can't close the connection of data store transaction {}", transaction.getId(), e);
            }
        }
    }
}
