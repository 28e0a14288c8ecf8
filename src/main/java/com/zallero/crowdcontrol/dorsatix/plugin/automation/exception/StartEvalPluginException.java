/*
 * Unchecked exception type that carries only a message, with no wrapped cause.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.automation.exception;

public class StartEvalPluginException extends RuntimeException {
    public StartEvalPluginException(String message) {
        super(message);
    }
}
