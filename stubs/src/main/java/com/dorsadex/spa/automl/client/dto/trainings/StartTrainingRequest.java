// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client.dto.trainings;

import java.util.Map;

/** Starts training the model {@code id} from the artifact, with the training parameters. */
public class StartTrainingRequest {

    private String id;
    private String artifactId;
    private Map<String, Object> parameters;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final StartTrainingRequest request = new StartTrainingRequest();

        public Builder id(String id) {
            request.id = id;
            return this;
        }

        public Builder artifactId(String artifactId) {
            request.artifactId = artifactId;
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            request.parameters = parameters;
            return this;
        }

        public StartTrainingRequest build() {
            return request;
        }
    }
}
