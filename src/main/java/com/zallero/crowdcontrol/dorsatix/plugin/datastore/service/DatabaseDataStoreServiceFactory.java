/*
 * A single shared instance keeps one DriverManagerDataSource for each url, user name and password
 * triple. AbstractDataStorePlugin wraps each returned data source in a RemoteDataStoreService.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore.service;

import com.dorsadex.utils.security.DatabaseProperties;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Gives the data source of a data store connection: one for each url, user name and password. */
public final class DatabaseDataStoreServiceFactory {

    private static final DatabaseDataStoreServiceFactory INSTANCE = new DatabaseDataStoreServiceFactory();

    private final Map<List<String>, DataSource> dataSources = new ConcurrentHashMap<>();

    private DatabaseDataStoreServiceFactory() {
    }

    public static DatabaseDataStoreServiceFactory getInstance() {
        return INSTANCE;
    }

    public DataSource getDataSource(DatabaseProperties databaseProperties) {
        // A List key compares by its elements, so two DatabaseProperties objects with equal url,
        // user name and password share one entry. Arrays.asList also accepts null elements.
        List<String> key = Arrays.asList(databaseProperties.getUrl(), databaseProperties.getUsername(),
                databaseProperties.getPassword());
        // computeIfAbsent on the ConcurrentHashMap creates the data source at most once per key,
        // even under concurrent calls.
        return dataSources.computeIfAbsent(key, k -> new DriverManagerDataSource(databaseProperties.getUrl(),
                databaseProperties.getUsername(), databaseProperties.getPassword()));
    }
}
