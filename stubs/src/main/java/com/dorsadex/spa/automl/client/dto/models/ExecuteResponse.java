// Stand-in for the maker's AutoML client library (com.dorsadex.spa.automl.client): a small working replacement.
package com.dorsadex.spa.automl.client.dto.models;

import java.util.Map;

/** What a model gave for a document: a value for each field it extracts. */
public class ExecuteResponse {

    private String modelId;
    private Map<String, Object> predictions;
}
