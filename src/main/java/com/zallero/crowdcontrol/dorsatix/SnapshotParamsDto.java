package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/** How a result snapshot is written. */
public class SnapshotParamsDto implements Serializable {

    /**
     * type chooses how the snapshot is written; it is null until set.
     */
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
