// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client.dto.models;

import java.util.Map;

/** A document for a model to execute on, with the execution parameters. */
public class ExecuteRequest {

    private String document;
    private Map<String, Object> parameters;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final ExecuteRequest request = new ExecuteRequest();

        public Builder document(String document) {
            request.document = document;
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            request.parameters = parameters;
            return this;
        }

        public ExecuteRequest build() {
            return request;
        }
    }
}
