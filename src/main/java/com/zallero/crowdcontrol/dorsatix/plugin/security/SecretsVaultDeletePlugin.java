/*
 * Deletes the vault entry named by the alias attribute, which the base class makes required. The
 * service's answer becomes the plugin's result, wrapped in a NodeVariable.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;

import java.util.Map;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Plugin to remove a secret from Secrets Vault. Gives whether the vault made the change.
 */
@MachinePlugin
public class SecretsVaultDeletePlugin extends SecretsVaultPlugin {

  private static final String PLUGIN_NAME = "secrets-vault-delete";

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
    // Every attribute on the element is evaluated, but only alias is passed to the service.
    Map<String, String> params = getParams(scraper);
    return new NodeVariable(getService(scraper).deleteEntry(params.get(ATTRIBUTE_ALIAS)));
  }

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

  public String[] getValidAttributes() {
    return new String[]{ATTRIBUTE_ALIAS};
  }
}
