package com.zallero.crowdcontrol.dorsatix.plugin.automation;

import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.dorsatix.runtime.ScraperContext;

/** What the automation plugins share: the ids sent with each request and one HTTP client. */
public final class AutomationPluginUtil {

    /**
     * The multi-threaded connection manager lets concurrent runs share this one client and its
     * pooled connections.
     */
    private static final HttpClient HTTP_CLIENT = new HttpClient(new MultiThreadedHttpConnectionManager());

    private AutomationPluginUtil() {
    }

    /**
     * Both ids are read from the context's properties under the names the constants give.
     */
    public static String getBpInstanceUuid(ScraperContext context) {
        return DorsaTixUtil.getPropertyValue(context, DorsaTixUtil.BP_INSTANCE_UUID);
    }

    public static String getTenantId(ScraperContext context) {
        return DorsaTixUtil.getPropertyValue(context, DorsaTixUtil.TENANT_ID);
    }

    /** One client for all automation requests, safe to use from several runs at once. */
    public static HttpClient getHttpClient() {
        return HTTP_CLIENT;
    }
}
