/*
 * Passes secure-entry lookups to a store service after checking that an alias parameter is
 * present.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security.provider;

import com.dorsadex.bot.service.ISecureStoreService;
import com.dorsadex.bot.service.SecureEntryDTO;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SecureStoreProvider implements ISecureEntryProvider {

  private static final Logger logger = LoggerFactory.getLogger(SecureStoreProvider.class);

  private final ISecureStoreService service;

  public SecureStoreProvider(ISecureStoreService service) {
    this.service = service;
  }

  @Override
  public SecureEntryDTO getUserSecureEntry(Map<String, Object> params) {
    String alias = (String) params.get(PARAM_ALIAS);

    // A null or empty alias is logged and rejected with a RuntimeException. A whitespace-only
    // alias passes, because isEmpty does not trim.
    if (StringUtils.isEmpty(alias)) {
      logger.error("Alias is empty!");
      throw new RuntimeException("Error get password from DefaultPasswordProvider. Not all required params passed");
    }
    // The service's result is returned as is, with no copy and no null check.
    return service.getEntry(alias);
  }
}
