// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client.dto.trainings;

/** The training that a start request began. */
public class StartTrainingResponse {

    private String trainingId;
    private String modelId;
    private String trainingStatus;
}
