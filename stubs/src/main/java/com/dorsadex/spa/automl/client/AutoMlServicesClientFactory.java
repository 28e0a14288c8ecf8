// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client;

public final class AutoMlServicesClientFactory {

    private AutoMlServicesClientFactory() {
    }

    public static AutoMlServicesClient create(AutoMlServicesConnectionConfig config) {
        return new AutoMlServicesClient(config);
    }
}
