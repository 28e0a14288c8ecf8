// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client;

/** Where and how the AutoML services are called. Timeouts are in milliseconds, 0 meaning none. */
public final class AutoMlServicesConnectionConfig {

    private final String endpoint;
    private final int connectTimeout;
    private final int readTimeout;

    private AutoMlServicesConnectionConfig(Builder builder) {
        this.endpoint = builder.endpoint;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    /** A connection to the endpoint without authentication headers. */
    public static Builder withoutAuthentication(String endpoint) {
        return new Builder(endpoint);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public static final class Builder {

        private final String endpoint;
        private int connectTimeout;
        private int readTimeout;

        private Builder(String endpoint) {
            this.endpoint = endpoint;
        }

        /** Each request is sent once; this client has no retry. */
        public Builder withoutRetry() {
            return this;
        }

        public Builder withTimeout(int connectTimeout, int readTimeout) {
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
            return this;
        }

        public AutoMlServicesConnectionConfig build() {
            return new AutoMlServicesConnectionConfig(this);
        }
    }
}
