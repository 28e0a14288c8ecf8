/*
 * A mutable bean for one run. ExampleHost fills it from the item.run.* properties and sets it into
 * the task item.
 */
package com.zallero.crowdcontrol.dorsatix;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AutomationInfoDto;

import java.io.Serializable;

/**
 * A bot run. The snapshot parameters are a JSON text; when blank, the export plugin takes them
 * from its attributes.
 */
public class RunDto implements Serializable {

    private Long runId;
    /**
     * Stays null when ExampleHost finds no item.run.snapshot-params property.
     */
    private String snapshotParams;
    private String uuid;
    /**
     * Holds the original campaign uuid. ExampleHost always sets an AutomationInfoDto here, even
     * when that uuid is absent.
     */
    private AutomationInfoDto automationInfo;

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

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public AutomationInfoDto getAutomationInfo() {
        return automationInfo;
    }

    public void setAutomationInfo(AutomationInfoDto automationInfo) {
        this.automationInfo = automationInfo;
    }
}
