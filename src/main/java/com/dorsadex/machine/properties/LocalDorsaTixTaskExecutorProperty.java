/*
 * Exposes executor settings read from Spring properties through plain getters, so other beans read
 * one shared instance instead of the environment. Two getters do more than return a field. The
 * pool and cache plugin distribution flags are forced to false whenever the local-execution
 * profile is active, whatever their configured value. The studio debug folder path is built by
 * joining the working directory with the debug folder name.
 */
package com.dorsadex.machine.properties;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Spring bean holding DorsaTix executor settings; entries with an empty default resolve to ""
 * rather than failing startup when unset.
 */
@Component
public class LocalDorsaTixTaskExecutorProperty {

    /**
     * Profile name tested by isLocalExecutionProfile; when it is active, both plugin distribution
     * getters return false.
     */
    private static final String PROFILE_LOCAL_EXECUTION = "local-execution";

    @Value("${dorsatix.working.dir:}")
    private String workingDirectory;

    @Value("${dorsatix.machine.config.bundle.dir:}")
    private String machineConfigBundleDir;

    /**
     * This entry and the four after it have no default after the colon, so each property must be
     * defined for the bean to be created.
     */
    @Value("${dorsatix.http.client.connection.manager.timeout}")
    private long connectionManagerTimeout;

    @Value("${dorsatix.http.client.socket.timeout}")
    private int socketTimeout;

    @Value("${dorsatix.http.client.connection.timeout}")
    private int connectionTimeout;

    @Value("${dorsatix.config.cache.parsed.scripts}")
    private boolean scriptsCacheAvaliable;

    @Value("${dorsatix.config.cache.expire.minutes}")
    private long cacheExpireTime;

    @Value("${dorsatix.config.pool.plugin.sleep.between.checks.in.millis:50}")
    private int sleepBetweenChecksInMillis;

    @Value("${dorsatix.config.pool.plugin.default.wait.timeout.in.seconds:120}")
    private long defaultWaitTimeoutInSeconds;

    /**
     * Defaults to true, but isPoolPluginDistributed returns it only outside the local-execution
     * profile; the cache plugin flag below follows the same rule.
     */
    @Value("${dorsatix.config.pool.plugin.distributed:true}")
    private boolean poolPluginDistributed;

    @Value("${dorsatix.config.cache.plugin.distributed:true}")
    private boolean cachePluginDistributed;

    @Value("${dorsatix.config.collect.execution.metrics:true}")
    private boolean collectExecutionMetrics;

    @Value("${studio.debug.folder.name:}")
    private String studioDebugFolderName;

    @Value("${data.store.audit.enabled:false}")
    private boolean dataStoreAuditEnabled;

    /**
     * Injected into the field and read only when a distribution getter is called, so the active
     * profiles are checked again on each call.
     */
    @Autowired
    Environment environment;

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public String getMachineConfigBundleDir() {
        return machineConfigBundleDir;
    }

    public long getConnectionManagerTimeout() {
        return connectionManagerTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public boolean isScriptsCacheAvaliable() {
        return scriptsCacheAvaliable;
    }

    public long getCacheExpireTime() {
        return cacheExpireTime;
    }

    public int getSleepBetweenChecksInMillis() {
        return sleepBetweenChecksInMillis;
    }

    public long getDefaultWaitTimeoutInSeconds() {
        return defaultWaitTimeoutInSeconds;
    }

    public boolean isPoolPluginDistributed() {
        if (isLocalExecutionProfile()) {
            return false;
        }
        return poolPluginDistributed;
    }

    public boolean isCachePluginDistributed() {
        if (isLocalExecutionProfile()) {
            return false;
        }
        return cachePluginDistributed;
    }

    public boolean isCollectExecutionMetrics() {
        return collectExecutionMetrics;
    }

    public String getStudioDebugFolderName() {
        return studioDebugFolderName;
    }

    /**
     * Resolves the folder name against the working directory, so "/work" and "debug" give
     * "/work/debug". An absolute folder name is returned unchanged, and if both values are left
     * empty the result is the empty relative path.
     */
    public Path getStudioDebugFolderPath() {
        return Paths.get(workingDirectory).resolve(studioDebugFolderName);
    }

    public boolean isDataStoreAuditEnabled() {
        return dataStoreAuditEnabled;
    }

    private boolean isLocalExecutionProfile() {
        return this.environment.acceptsProfiles(PROFILE_LOCAL_EXECUTION);
    }
}
