package com.zallero.crowdcontrol.dorsatix.plugin.datastore;

import com.zallero.crowdcontrol.dorsatix.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.service.DatabaseDataStoreServiceFactory;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.service.IRemoteDataStoreService;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.service.RemoteDataStoreService;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.dorsadex.utils.security.DatabaseProperties;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.utils.CommonUtil;

/**
 * Base of the plugins that work on a data store: the connection comes from the plugin's own
 * attributes, the host or the enclosing datastore-connection.
 */
public abstract class AbstractDataStorePlugin extends DataStoreConnectionPlugin {

    /**
     * Each call builds a new service around the data source that is shared by every caller with
     * the same url, user name and password.
     */
    public static IRemoteDataStoreService getRemoteDataStoreService(DatabaseProperties databaseProperties, Scraper scraper) {
        return new RemoteDataStoreService(DatabaseDataStoreServiceFactory.getInstance().getDataSource(databaseProperties));
    }

    /** Audit is on when the host says so; it records the run's user and this plugin. */
    protected DataStoreAuditContext createAuditContext(ScraperContext context) {
        // Audit stays off when the host gives no value, because false is the default passed here.
        boolean auditEnabled = CommonUtil.getBooleanValue(
                DorsaTixUtil.getPropertyValue(context, DataStoreAuditContext.DATA_STORE_AUDIT_ENABLED), false);
        // For a plugin named X run in instance U, the comment reads "Plugin X, business process
        // instance U". The instance part is added only when the host gives one.
        String comment = "Plugin " + getName();
        String bpInstanceUuid = DorsaTixUtil.getPropertyValue(context, DorsaTixUtil.BP_INSTANCE_UUID);
        if (bpInstanceUuid != null) {
            comment += ", business process instance " + bpInstanceUuid;
        }
        return new DataStoreAuditContext(auditEnabled, DorsaTixUtil.getPropertyValue(context, DorsaTixUtil.USER_NAME), comment);
    }
}
