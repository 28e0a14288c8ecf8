package com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto;

import java.io.Serializable;

/** The automation settings of a run: the campaign that the automated one was made from. */
public class AutomationInfoDto implements Serializable {

    /**
     * This is null until set. The class is Serializable, so any field added here must be
     * serializable too.
     */
    private String originalCampaignUuid;

    public String getOriginalCampaignUuid() {
        return originalCampaignUuid;
    }

    public void setOriginalCampaignUuid(String originalCampaignUuid) {
        this.originalCampaignUuid = originalCampaignUuid;
    }
}
