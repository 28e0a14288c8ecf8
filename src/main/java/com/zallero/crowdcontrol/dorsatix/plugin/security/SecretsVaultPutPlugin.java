package com.zallero.crowdcontrol.dorsatix.plugin.security;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;

import java.util.Map;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Plugin to store a new secret (key and value) under an alias in Secrets Vault. Gives whether the vault made the change.
 */
@MachinePlugin
public class SecretsVaultPutPlugin extends SecretsVaultPlugin {

  private static final String PLUGIN_NAME = "secrets-vault-put";

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
    Map<String, String> params = getParams(scraper);
    // Alias, key and value are all required through the base class. Each is passed as its
    // evaluated text.
    return new NodeVariable(getService(scraper).saveEntry(params.get(ATTRIBUTE_ALIAS), params.get(ATTRIBUTE_KEY), params.get(ATTRIBUTE_VALUE)));
  }

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

  /**
   * This is also the required list, so all three attributes must be given.
   */
  public String[] getValidAttributes() {
    return new String[]{ATTRIBUTE_ALIAS, ATTRIBUTE_KEY, ATTRIBUTE_VALUE};
  }
}
