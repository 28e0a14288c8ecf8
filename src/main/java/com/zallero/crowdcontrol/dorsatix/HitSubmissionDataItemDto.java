/*
 * A mutable bean holding two nullable Long ids: the item's own id and its hit's id.
 */
package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/** One submitted data item of a hit: the context variable "hit_submission_data_item". */
public class HitSubmissionDataItemDto implements Serializable {

    private Long id;
    private Long awsHitId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAwsHitId() {
        return awsHitId;
    }

    public void setAwsHitId(Long awsHitId) {
        this.awsHitId = awsHitId;
    }

    @Override
    public String toString() {
        // An unset id prints as "null". For example, the output is "HitSubmissionDataItemDto{id=1,
        // awsHitId=null}".
        return "HitSubmissionDataItemDto{id=" + id + ", awsHitId=" + awsHitId + "}";
    }
}
