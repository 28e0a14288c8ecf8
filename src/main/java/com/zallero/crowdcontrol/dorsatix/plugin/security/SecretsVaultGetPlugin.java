/*
 * Looks up one secure entry by alias through the service inherited from the parent plugin and
 * stores a copy in a map kept in the scraper context under "secureEntryMap", keyed by the entry's
 * alias. The map is created and registered on first use, so later runs in the same context add to
 * or overwrite that same map. The plugin returns an empty variable, so the entry can only be
 * reached through the context map. A "provider" attribute is still accepted, but its only effect
 * is a deprecation log entry.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.zallero.crowdcontrol.dorsatix.web.dto.SecureEntryDTO;
import com.dorsadex.dorsatix.notification.DeprecatedFunctionalityLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

/**
 * Plugin to get information about secret from Secrets Vault.
 */
@MachinePlugin
public class SecretsVaultGetPlugin extends SecretsVaultPlugin {

  private static final String PLUGIN_NAME = "secrets-vault-get";

  private static final String ATTRIBUTE_ALIAS = "alias";
  private static final String ATTRIBUTE_PROVIDER = "provider";
  private static final String CONTEXT_PARAM_SECURE_ENTRY_MAP = "secureEntryMap";

  @Override
  public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
    Map<String, String> params = getParams(scraper);
    String alias = params.get(ATTRIBUTE_ALIAS);
    SecureEntryDTO secureEntry = getSecureEntry(scraper, alias);
    Map<String, SecureEntryDTO> secureEntryMap = getSecureEntryMapFromContext(scraper);
    // The key is the alias reported by the returned entry, not the alias that was asked for. A
    // second lookup that returns the same alias replaces the earlier entry.
    secureEntryMap.put(secureEntry.getAlias(), secureEntry);
    return new EmptyVariable();
  }

  private SecureEntryDTO getSecureEntry(Scraper scraper, String alias) {
    // The provider value does not affect which service is queried. It is read only to decide
    // whether to log that the attribute is deprecated.
    String providerId = CommonUtil.nvl(evaluateAttribute(ATTRIBUTE_PROVIDER, scraper), null);
    if (StringUtils.isNotBlank(providerId)) {
      DeprecatedFunctionalityLogger.logDeprecatedPluginAttribute(getName(), ATTRIBUTE_PROVIDER, scraper.getContext());
    }
    // Converts the service's DTO into the web DTO by copying alias, key, value and last update
    // date.
    com.dorsadex.bot.service.SecureEntryDTO dto = getService(scraper).getEntry(alias);
    return new SecureEntryDTO(dto.getAlias(), dto.getKey(), dto.getValue(), dto.getLastUpdateDate());
  }

  @Override
  public String getName() {
    return PLUGIN_NAME;
  }

  public String[] getValidAttributes() {
    return new String[]{ATTRIBUTE_ALIAS, ATTRIBUTE_PROVIDER};
  }

  @Override
  public String[] getRequiredAttributes() {
    return new String[]{ATTRIBUTE_ALIAS};
  }

  /**
   * Creates and registers a new HashMap on the first call in a context. Later calls return that
   * same instance, so entries collect in one map.
   */
  private Map<String, SecureEntryDTO> getSecureEntryMapFromContext(Scraper scraper) {
    Object wrappedObject = DorsaTixUtil.getWrappedObjFromContext(scraper, CONTEXT_PARAM_SECURE_ENTRY_MAP);
    Map<String, SecureEntryDTO> secureEntryMap;
    if (wrappedObject == null) {
      secureEntryMap = new HashMap<>();
      scraper.addVariableToContext(CONTEXT_PARAM_SECURE_ENTRY_MAP, secureEntryMap);
    } else {
      secureEntryMap = (Map<String, SecureEntryDTO>) wrappedObject;
    }
    return secureEntryMap;
  }
}
