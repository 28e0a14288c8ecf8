/*
 * Serializable holder for export output under the older model: snapshot type and parameters, the
 * assignment, its questions and answers, a worker prefix and a flag for sending the result to an
 * external plugin. Each property is a plain getter and setter pair with no checks and no link
 * between properties. Both lists start empty, so addQuestion and callers that add answers through
 * the getter work without calling a setter first.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.export;

import com.zallero.crowdcontrol.dorsatix.AwsHitAssignmentAnswerDto;
import com.zallero.crowdcontrol.dorsatix.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.dorsatix.AwsHitQuestionDto;
import com.zallero.crowdcontrol.dorsatix.SnapshotParamsDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ExportPluginResult implements Serializable {

    private String snapshotType;

    private SnapshotParamsDto snapshotParams;

    private AwsHitAssignmentDto assignment;

    /**
     * Getters hand back this list itself and setQuestions swaps the reference, so addQuestion
     * appends to whichever list was last set; after setQuestions(null) it throws
     * NullPointerException.
     */
    private List<AwsHitQuestionDto> questions = new ArrayList<>(1);

    private List<AwsHitAssignmentAnswerDto> assignmentAnswers = new ArrayList<>();

    private String workerPrefix;

    /**
     * Stays false until the setter is called.
     */
    private boolean sendResultToExternalPlugin = false;

    public ExportPluginResult() {
    }

    public void addQuestion(AwsHitQuestionDto dto) {
        this.questions.add(dto);
    }

    public String getSnapshotType() {
        return snapshotType;
    }

    public void setSnapshotType(String snapshotType) {
        this.snapshotType = snapshotType;
    }

    public SnapshotParamsDto getSnapshotParams() {
        return snapshotParams;
    }

    public void setSnapshotParams(SnapshotParamsDto snapshotParams) {
        this.snapshotParams = snapshotParams;
    }

    public AwsHitAssignmentDto getAssignment() {
        return assignment;
    }

    public void setAssignment(AwsHitAssignmentDto assignment) {
        this.assignment = assignment;
    }

    public List<AwsHitQuestionDto> getQuestions() {
        return questions;
    }

    public void setQuestions(List<AwsHitQuestionDto> questions) {
        this.questions = questions;
    }

    public List<AwsHitAssignmentAnswerDto> getAssignmentAnswers() {
        return assignmentAnswers;
    }

    public void setAssignmentAnswers(List<AwsHitAssignmentAnswerDto> assignmentAnswers) {
        this.assignmentAnswers = assignmentAnswers;
    }

    public String getWorkerPrefix() {
        return workerPrefix;
    }

    public void setWorkerPrefix(String workerPrefix) {
        this.workerPrefix = workerPrefix;
    }

    public boolean isSendResultToExternalPlugin() {
        return sendResultToExternalPlugin;
    }

    public void setSendResultToExternalPlugin(boolean sendResultToExternalPlugin) {
        this.sendResultToExternalPlugin = sendResultToExternalPlugin;
    }
}
