package com.zallero.crowdcontrol.dorsatix.connection;

/** The JSON error body of the control tower's REST services. */
public class BaseRestErrorResponse {

    /**
     * There is no setter or constructor, so only JSON binding fills this field.
     */
    private String detailedMessage;

    public String getDetailedMessage() {
        return detailedMessage;
    }
}
