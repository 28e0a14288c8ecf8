// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client.exception;

/** A call to the AutoML services that was answered with a non-2xx status. */
public class AutoMlServicesException extends RuntimeException {

    private final int status;

    public AutoMlServicesException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
