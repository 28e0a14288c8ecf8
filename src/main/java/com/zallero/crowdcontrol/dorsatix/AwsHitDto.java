package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/** A hit, as an assignment refers to it. */
public class AwsHitDto implements Serializable {

    /**
     * The id is a boxed Long, so an unset id is null, not 0.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
