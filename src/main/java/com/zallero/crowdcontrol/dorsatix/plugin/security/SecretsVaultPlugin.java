package com.zallero.crowdcontrol.dorsatix.plugin.security;

import com.dorsadex.bot.execution.api.v1.service.CachedWebServiceFactory;
import com.dorsadex.bot.service.ISecureStoreService;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;

import java.util.HashMap;
import java.util.Map;

import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.processors.DorsaTixPlugin;

/**
 * Base of the secrets vault plugins: the evaluated attributes and the vault service that the host
 * configured.
 */
public abstract class SecretsVaultPlugin extends DorsaTixPlugin {

  protected static final String ATTRIBUTE_ALIAS = "alias";
  protected static final String ATTRIBUTE_KEY = "key";
  protected static final String ATTRIBUTE_VALUE = "value";

  /**
   * The element's attributes by name, each evaluated.
   */
  protected Map<String, String> getParams(Scraper scraper) {
    Map<String, String> params = new HashMap<>();
    // Only attributes present on the element are evaluated. A missing one is absent from the map,
    // so get gives null.
    for (String name : getAttributes().keySet()) {
      params.put(name, evaluateAttribute(name, scraper));
    }
    return params;
  }

  /**
   * All valid attributes are required, unless a plugin says otherwise.
   */
  @Override
  public String[] getRequiredAttributes() {
    // Subclasses list only valid attributes; each list then serves as both the valid and the
    // required list.
    return getValidAttributes();
  }

  protected ISecureStoreService getService(Scraper scraper) {
    // Looked up on every call, from the connection settings in the run's context.
    return CachedWebServiceFactory.getOrCreateSecureStoreService(DorsaTixUtil.createBaseConnectionProperties(scraper.getContext()));
  }
}
