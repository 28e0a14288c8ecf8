package com.zallero.crowdcontrol.dorsatix.plugin.datastore.exception;

import org.dorsatix.exception.PluginException;

/** A date or timestamp value came without a type or format to read it by. */
public class InvalidDateFormatException extends PluginException {

    /**
     * This form carries a message only, with no cause.
     */
    public InvalidDateFormatException(String message) {
        super(message);
    }
}
