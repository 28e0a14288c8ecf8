package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/**
 * The task item that the host hands in as the context variable "item": the run and the submission
 * it belongs to.
 */
public class DorsaTixTaskItem implements Serializable {

    /**
     * Both fields are null until set. The example host sets both and hands the same submission in
     * again on its own.
     */
    private RunDto run;
    private HitSubmissionDataItemDto submission;

    public RunDto getRun() {
        return run;
    }

    public void setRun(RunDto run) {
        this.run = run;
    }

    public HitSubmissionDataItemDto getSubmission() {
        return submission;
    }

    public void setSubmission(HitSubmissionDataItemDto submission) {
        this.submission = submission;
    }
}
