package com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception;

import org.dorsatix.exception.PluginException;

/** A data store's table could not be created or updated. */
public class CreateDataStorePluginException extends PluginException {

    /**
     * This form carries a message only, with no cause.
     */
    public CreateDataStorePluginException(String message) {
        super(message);
    }
}
