/*
 * Keeps the old "secure-store-update" plugin name working by subclassing the secrets-vault update
 * plugin and changing only the reported name. Each run logs a deprecation notice for that name
 * against the context, then delegates unchanged to the parent.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security.old;

import com.zallero.crowdcontrol.dorsatix.plugin.DeprecatedMachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.security.SecretsVaultUpdatePlugin;
import com.dorsadex.dorsatix.notification.DeprecatedFunctionalityLogger;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.Variable;

/**
 * @deprecated Use {@link com.zallero.crowdcontrol.dorsatix.plugin.security.SecretsVaultUpdatePlugin} instead.
 */
@Deprecated
@DeprecatedMachinePlugin(SecureStoreUpdatePlugin.PLUGIN_NAME)
public class SecureStoreUpdatePlugin extends SecretsVaultUpdatePlugin {

    public static final String PLUGIN_NAME = "secure-store-update";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        // Logging runs before delegating, so the notice is recorded even when the parent plugin
        // throws.
        DeprecatedFunctionalityLogger.logDeprecatedPlugin(getName(), scraperContext);
        return super.executePlugin(scraper, scraperContext);
    }

}
