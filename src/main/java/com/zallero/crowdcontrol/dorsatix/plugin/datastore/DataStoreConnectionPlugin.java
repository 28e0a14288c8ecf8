/*
 * Provides database access for scraper plugins: executing it only runs its body, while subclasses
 * get connection settings and a per-context registry of open transactions. Connection properties
 * are resolved in order from a "dataStoreProperties" context variable, then this plugin's url,
 * username and password attributes, then an enclosing connection plugin found through
 * DataStoreConnectionUtil. Transactions live in a map stored in the scraper context, alongside a
 * boolean flag kept in step with that map. createOrGetExistingTransaction reuses a registered
 * transaction, takes one from the nearest enclosing DataStoreTransactionPlugin, or opens a new
 * non-autocommit connection and registers it.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.DataStoreTransaction;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception.DataStoreProcessingException;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.service.DatabaseDataStoreServiceFactory;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.util.DataStoreConnectionUtil;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.dorsadex.utils.security.DatabaseProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.BaseProcessor;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Plugin for working with database
 */
public class DataStoreConnectionPlugin extends DorsaTixPlugin {
    public static final String PLUGIN_NAME = "datastore-connection";

    /**
     * These names key scraper-context variables rather than instance fields, so every plugin
     * running in the same context sees the same transaction map and flag.
     */
    protected static final String PARAM_DATASTORE_TRANSACTIONS = "databaseTransactions";
    protected static final String PARAM_TRANSACTION_ENABLED = "transactionEnabled";
    protected static final String TRANSACTION_ID = "transaction-id";

    private static final DatabaseDataStoreServiceFactory DATABASE_SERVICE_FACTORY = DatabaseDataStoreServiceFactory.getInstance();

    private static final String URL = "url";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        return executeBody(scraper, context);
    }

    public String[] getValidAttributes() {
        return new String[]{URL, USERNAME, PASSWORD, TRANSACTION_ID};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    protected String getConnectionUrl(Scraper scraper) {
        return evaluateAttribute(URL, scraper);
    }

    protected String getUsername(Scraper scraper) {
        return evaluateAttribute(USERNAME, scraper);
    }

    protected String getPassword(Scraper scraper) {
        return evaluateAttribute(PASSWORD, scraper);
    }

    /**
     * A blank or missing url means this plugin defines no connection, so the method returns null
     * and getDataStoreProperties falls back further. Username and password are passed through as
     * evaluated, possibly null.
     */
    public DatabaseProperties getDatabaseProperties(Scraper scraper) {
        String url = getConnectionUrl(scraper);
        if (StringUtils.isNotBlank(url)) {
            String username = getUsername(scraper);
            String password = getPassword(scraper);
            return new DatabaseProperties(username, password, url);
        }

        return null;
    }

    public DatabaseProperties getDataStoreProperties(Scraper scraper) {
        DatabaseProperties dataStoreProperties = null;
        // A context-level property object wins over any attributes; its wrapped object must be a
        // DatabaseProperties, or the cast fails.
        Variable nodeVariable = scraper.getContext().getVar("dataStoreProperties");
        if (nodeVariable != null) {
            dataStoreProperties = (DatabaseProperties) nodeVariable.getWrappedObject();
        }

        if (dataStoreProperties == null) {
            dataStoreProperties = getDatabaseProperties(scraper);
            if (dataStoreProperties == null) {
                // As a last resort it asks DataStoreConnectionUtil for a connection plugin and
                // fails outright when none is found. A found plugin whose url is blank still
                // yields null here.
                DataStoreConnectionPlugin dataStoreConnectionPlugin = DataStoreConnectionUtil.getDataStoreConnectionPlugin(scraper);
                if (dataStoreConnectionPlugin != null) {
                    dataStoreProperties = dataStoreConnectionPlugin.getDatabaseProperties(scraper);
                } else {
                    throw new DataStoreProcessingException("DataStore connection is not defined");
                }
            }
        }

        return dataStoreProperties;
    }

    protected DataSource getDataSource(Scraper scraper) {
        DatabaseProperties databaseProperties = getDataStoreProperties(scraper);
        return DATABASE_SERVICE_FACTORY.getDataSource(databaseProperties);
    }

    /**
     * Creates the map lazily on first use and stores it in the context; the add and remove methods
     * rely on mutating the map returned here instead of writing the variable back.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, DataStoreTransaction> getDataStoreTransactions(Scraper scraper) {
        Map<String, DataStoreTransaction> result;
        ScraperContext context = scraper.getContext();
        NodeVariable var = (NodeVariable) context.getVar(PARAM_DATASTORE_TRANSACTIONS);


        if (var != null) {
            result = (Map<String, DataStoreTransaction>) var.getWrappedObject();
        } else {
            result = new HashMap<String, DataStoreTransaction>();
            context.setVar(PARAM_DATASTORE_TRANSACTIONS, new NodeVariable(result));
        }
        return result;
    }

    protected void removeTransaction(Scraper scraper, DataStoreTransaction transaction) {
        if (transaction != null) {
            removeTransaction(scraper, transaction.getId());
        }
    }

    /**
     * The flag is cleared whenever the map ends up empty, even if the given id was not present.
     */
    protected void removeTransaction(Scraper scraper, String transactionId) {
        Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
        transactions.remove(transactionId);

        if (transactions.isEmpty()) {
            setTransactionEnabled(scraper, false);
        }
    }


    /**
     * Entries are keyed by id, so adding a transaction with an existing id replaces the earlier
     * entry.
     */
    protected void addDataStoreTransaction(DataStoreTransaction transaction, Scraper scraper) {
        Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
        transactions.put(transaction.getId(), transaction);
        setTransactionEnabled(scraper, true);
    }

    protected void setTransactionEnabled(Scraper scraper, boolean enabled) {
        scraper.getContext().setVar(PARAM_TRANSACTION_ENABLED, new NodeVariable(enabled));
    }

    /**
     * A missing or false flag is not final: a non-blank transaction-id attribute on this plugin
     * also counts as enabled, so this can return true before any transaction is registered.
     */
    protected boolean isTransactionEnabled(Scraper scraper) {
        Variable var = scraper.getContext().getVar(PARAM_TRANSACTION_ENABLED);

        boolean transactionEnabled = false;
        if (var != null) {
            transactionEnabled = (Boolean) var.getWrappedObject();
        }

        if (!transactionEnabled) {
            transactionEnabled = isTransactionSet(scraper);
        }

        return transactionEnabled;
    }

    protected DataStoreTransaction getDataStoreTransaction(Scraper scraper, String transactionId) {
        Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
        return transactions.get(transactionId);
    }

    /**
     * Returns null when there is no enclosing transaction plugin or nothing is registered under
     * its id.
     */
    protected DataStoreTransaction getCurrentDataStoreTransaction(Scraper scraper) {
        DataStoreTransactionPlugin dataStoreTransactionPlugin = getClosestDataStoreTransactionPlugin(scraper);
        if (dataStoreTransactionPlugin != null) {
            String transactionId = dataStoreTransactionPlugin.getTransactionId();
            Map<String, DataStoreTransaction> transactions = getDataStoreTransactions(scraper);
            return transactions.get(transactionId);
        } else {
            return null;
        }
    }

    /**
     * The search starts from the parent of the running processor, so the running processor itself
     * is never returned, even if it is a transaction plugin.
     */
    protected DataStoreTransactionPlugin getClosestDataStoreTransactionPlugin(Scraper scraper) {
        BaseProcessor runningProcessor = scraper.getRunningProcessor();
        return getTransactionPluginRecursively(scraper, runningProcessor);
    }

    protected String getTransactionId(Scraper scraper) {
        return evaluateAttribute(TRANSACTION_ID, scraper);
    }

    protected boolean isTransactionSet(Scraper scraper) {
        String transactionId = evaluateAttribute(TRANSACTION_ID, scraper);
        return StringUtils.isNotBlank(transactionId);
    }

    /**
     * A null transaction-id defers to the enclosing transaction plugin and never opens a
     * connection, while any non-null id, blank or not, reuses the registered entry or creates one.
     * For example, id "t1" with no entry opens a connection and registers it as "t1", and a second
     * call with "t1" returns that same object.
     */
    protected DataStoreTransaction createOrGetExistingTransaction(Scraper scraper) throws SQLException {
        DataStoreTransaction dataStoreTransaction;

        String transactionId = getTransactionId(scraper);
        if (transactionId == null) {
            dataStoreTransaction = getCurrentDataStoreTransaction(scraper);
        } else {
            dataStoreTransaction = getDataStoreTransaction(scraper, transactionId);

            if (dataStoreTransaction == null) {
                DataSource dataSource = getDataSource(scraper);
                Connection connection = dataSource.getConnection();
                // With autocommit off, statements on this connection form one unit until the
                // transaction is committed or rolled back.
                connection.setAutoCommit(false);

                dataStoreTransaction = new DataStoreTransaction(connection, transactionId);
                DataStoreTransactionClosingListener listener = new DataStoreTransactionClosingListener(dataStoreTransaction);
                // Attaches a closing listener for the new transaction to the context's
                // execution-finish listeners before the transaction enters the registry.
                DorsaTixUtil.addExecutionFinishListener(scraper.getContext(), listener);

                addDataStoreTransaction(dataStoreTransaction, scraper);
                setTransactionEnabled(scraper, true);
            }
        }

        return dataStoreTransaction;
    }

    /**
     * Moves up one parent per call until a DataStoreTransactionPlugin is found, or until
     * getParentRunningProcessor returns null and the search ends with null.
     */
    private DataStoreTransactionPlugin getTransactionPluginRecursively(Scraper scraper, BaseProcessor runningProcessor) {
        if (runningProcessor == null) {
            return null;
        }

        BaseProcessor parentProcessor = scraper.getParentRunningProcessor(runningProcessor);
        if (parentProcessor instanceof DataStoreTransactionPlugin) {
            return (DataStoreTransactionPlugin) parentProcessor;
        } else {
            return getTransactionPluginRecursively(scraper, parentProcessor);
        }
    }

}
