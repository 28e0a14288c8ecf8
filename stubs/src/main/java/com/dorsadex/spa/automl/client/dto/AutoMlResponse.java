// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client.dto;

import java.util.UUID;

/** An answer of the AutoML services: its meta data and its body. */
public class AutoMlResponse<T> {

    private final MetaData metaData;
    private final T body;

    public AutoMlResponse(MetaData metaData, T body) {
        this.metaData = metaData;
        this.body = body;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public T getBody() {
        return body;
    }

    public static class MetaData {

        private UUID correlationId;

        public UUID getCorrelationId() {
            return correlationId;
        }
    }
}
