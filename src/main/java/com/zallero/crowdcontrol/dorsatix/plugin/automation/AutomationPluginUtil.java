package com.zallero.crowdcontrol.dorsatix.plugin.automation;

import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;

import org.dorsatix.runtime.ScraperContext;

/** What the automation plugins read from the context for the services they call. */
public final class AutomationPluginUtil {

    private AutomationPluginUtil() {
    }

    public static String getBpInstanceUuid(ScraperContext context) {
        return DorsaTixUtil.getPropertyValue(context, DorsaTixUtil.BP_INSTANCE_UUID);
    }

    public static String getTenantId(ScraperContext context) {
        return DorsaTixUtil.getPropertyValue(context, DorsaTixUtil.TENANT_ID);
    }
}
