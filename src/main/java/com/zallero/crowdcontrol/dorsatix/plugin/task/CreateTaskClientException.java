package com.zallero.crowdcontrol.dorsatix.plugin.task;

/**
 * The task service answered with a status that is not 2xx; the message is the answer's body.
 */
public class CreateTaskClientException extends Exception {

    /**
     * The status code as text; the message holds the response body instead.
     */
    private final String responseCode;

    public CreateTaskClientException(String message, String responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }
}
