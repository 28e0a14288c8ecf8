/*
 * A mutable bean with an answer code and its value, both strings. It uses the default constructor
 * and setters.
 */
package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/** One answer of an assignment. */
public class AwsHitAssignmentAnswerDto implements Serializable {

    private String answerCode;
    private String value;

    public String getAnswerCode() {
        return answerCode;
    }

    public void setAnswerCode(String answerCode) {
        this.answerCode = answerCode;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
