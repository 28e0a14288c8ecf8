package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

import java.sql.Connection;

/** A connection whose changes are committed together, under the transaction id the bot gave. */
public class DataStoreTransaction {

    private final Connection connection;
    private final String id;

    /**
     * The connection is held, not owned. DataStoreTransactionClosingListener commits or rolls it
     * back and then closes it.
     */
    public DataStoreTransaction(Connection connection, String id) {
        this.connection = connection;
        this.id = id;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getId() {
        return id;
    }
}
