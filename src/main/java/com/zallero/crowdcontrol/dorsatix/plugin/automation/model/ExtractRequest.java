/*
 * Mutable request bean that holds a model id and version, an experiment group and id, a document
 * string and a free-form parameter map. Each setter returns the instance, so a request can be
 * built in one chained expression.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.automation.model;

import java.util.HashMap;
import java.util.Map;

public class ExtractRequest {
    private String modelId;
    private String modelVersion;
    private String experimentGroup;
    private String experimentId;
    private String document;
    /**
     * Starts as an empty map, so getParameters returns a non-null map unless setParameters is
     * given null.
     */
    private Map<String, Object> parameters = new HashMap<>();

    public String getModelId() {
        return modelId;
    }

    public ExtractRequest setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public ExtractRequest setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
        return this;
    }

    public String getExperimentGroup() {
        return experimentGroup;
    }

    public ExtractRequest setExperimentGroup(String experimentGroup) {
        this.experimentGroup = experimentGroup;
        return this;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public ExtractRequest setExperimentId(String experimentId) {
        this.experimentId = experimentId;
        return this;
    }

    public String getDocument() {
        return document;
    }

    public ExtractRequest setDocument(String document) {
        this.document = document;
        return this;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Keeps the given map reference itself rather than a copy, so the caller's later changes show
     * through getParameters.
     */
    public ExtractRequest setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
        return this;
    }
}
