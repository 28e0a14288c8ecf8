package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;

/**
 * A bot run. The snapshot parameters are a JSON text; when blank, the export plugin takes them
 * from its attributes.
 */
public class RunDto implements Serializable {

    private Long runId;
    private String snapshotParams;

    public Long getRunId() {
        return runId;
    }

    public void setRunId(Long runId) {
        this.runId = runId;
    }

    public String getSnapshotParams() {
        return snapshotParams;
    }

    public void setSnapshotParams(String snapshotParams) {
        this.snapshotParams = snapshotParams;
    }
}
