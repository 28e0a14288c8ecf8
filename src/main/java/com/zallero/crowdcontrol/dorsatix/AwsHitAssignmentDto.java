package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/** The assignment of a hit: the context variable "assignment". */
public class AwsHitAssignmentDto implements Serializable {

    /**
     * This is null until set; the hit id is reached through it.
     */
    private AwsHitDto awsHit;

    public AwsHitDto getAwsHit() {
        return awsHit;
    }

    public void setAwsHit(AwsHitDto awsHit) {
        this.awsHit = awsHit;
    }
}
