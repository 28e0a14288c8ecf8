/*
 * Thrown when a transaction can't be opened or ended; the two-argument form keeps the SQLException
 * as the cause.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception;

import org.dorsatix.exception.PluginException;

/** A data store operation failed. */
public class DataStoreProcessingException extends PluginException {

    public DataStoreProcessingException(String message) {
        super(message);
    }

    public DataStoreProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
