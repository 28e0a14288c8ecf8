// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client.dto.trainings;

/** The latest training of a model. */
public class Training {

    private String trainingStatus;

    public String getTrainingStatus() {
        return trainingStatus;
    }
}
