/*
 * Exposes datastore connection settings as a string map read from one property.
 */
package com.dorsadex.task.execution.configuration;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ExecutionDataStoreProperties {

    /**
     * The outer #{} evaluates the property text as a SpEL map literal, and the default {:} is the
     * empty map, which replaces the field initializer.
     */
    @Value("#{${worker.ct.datastore.connection.properties:{:}}}")
    private Map<String, String> connectionProperties = new HashMap<>();

    public Map<String, String> getConnectionProperties() {
        return connectionProperties;
    }
}
