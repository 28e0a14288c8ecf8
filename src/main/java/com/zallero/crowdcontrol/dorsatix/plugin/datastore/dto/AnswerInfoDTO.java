package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer of a task: its code, whether it is required, and for a group answer its sub-answers
 * and the codes left out of comparison.
 */
public class AnswerInfoDTO {

    private String answerCode;

    private boolean required;

    /**
     * The lists start empty so callers can add to them without a null check.
     */
    private List<AnswerInfoDTO> subAnswers = new ArrayList<>();

    private List<String> excludedFromComparisonAnswers = new ArrayList<>();

    public String getAnswerCode() {
        return answerCode;
    }

    public void setAnswerCode(String answerCode) {
        this.answerCode = answerCode;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public List<AnswerInfoDTO> getSubAnswers() {
        return subAnswers;
    }

    /**
     * The setters store the given list itself, not a copy, so later changes to that list show
     * here.
     */
    public void setSubAnswers(List<AnswerInfoDTO> subAnswers) {
        this.subAnswers = subAnswers;
    }

    public List<String> getExcludedFromComparisonAnswers() {
        return excludedFromComparisonAnswers;
    }

    public void setExcludedFromComparisonAnswers(List<String> excludedFromComparisonAnswers) {
        this.excludedFromComparisonAnswers = excludedFromComparisonAnswers;
    }
}
