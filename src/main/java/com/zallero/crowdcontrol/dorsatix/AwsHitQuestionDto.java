/*
 * A mutable bean that ties a question id to the run and the hit it belongs to.
 */
package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/** The question of a hit that a run answers. */
public class AwsHitQuestionDto implements Serializable {

    private Long runId;
    private String questionId;
    /**
     * A primitive boolean, so it reads false until it is set. The two ids are boxed Long values
     * and stay null until they are set.
     */
    private boolean gold;
    private Long hitId;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public boolean isGold() {
        return gold;
    }

    public void setGold(boolean gold) {
        this.gold = gold;
    }

    public Long getHitId() {
        return hitId;
    }

    public void setHitId(Long hitId) {
        this.hitId = hitId;
    }
}
