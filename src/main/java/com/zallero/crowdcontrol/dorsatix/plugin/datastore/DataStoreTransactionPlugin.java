package com.zallero.crowdcontrol.dorsatix.plugin.datastore;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception.DataStoreProcessingException;

import java.sql.SQLException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.Variable;

/**
 * "datastore-transaction": runs its body in one data store transaction, which the data store
 * plugins of the body use. It is committed when the body ends, or rolled back when the body
 * fails. Its id is the transaction-id attribute, or a new one.
 */
public class DataStoreTransactionPlugin extends DataStoreConnectionPlugin {

    public static final String PLUGIN_NAME = "datastore-transaction";

    private String transactionId;

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * This overrides the attribute lookup so the body's plugins see the id chosen in
     * executePlugin, including a generated one.
     */
    @Override
    protected String getTransactionId(Scraper scraper) {
        return transactionId;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // The id is fixed once per run. A blank attribute gets a random UUID, which the nested
        // plugins then share through getTransactionId(Scraper).
        transactionId = StringUtils.defaultIfBlank(super.getTransactionId(scraper), UUID.randomUUID().toString());
        DataStoreTransaction transaction;
        try {
            // If opening fails, the body never runs, so there is nothing to roll back.
            transaction = createOrGetExistingTransaction(scraper);
        } catch (SQLException e) {
            throw new DataStoreProcessingException("Can't open data store transaction " + transactionId, e);
        }
        Throwable failure = null;
        try {
            return executeBody(scraper, context);
        } catch (RuntimeException | Error e) {
            failure = e;
            throw e;
        } finally {
            // This runs whether the body returned or threw. A null failure commits, and anything
            // else rolls back.
            removeTransaction(scraper, transaction);
            new DataStoreTransactionClosingListener(transaction).onExecutionFinish(scraper, failure);
        }
    }
}
