/*
 * Serves secure entries from an in-memory map that is supplied at construction and looked up by
 * the alias parameter.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security.provider;

import com.dorsadex.bot.service.SecureEntryDTO;

import java.util.Map;
import java.util.Optional;

@Deprecated
public class LocalSecureProvider implements ISecureEntryProvider {

  private static final long serialVersionUID = 8782715796879368627L;

  private final Map<String, SecureEntryDTO> data;

  public LocalSecureProvider(Map<String, SecureEntryDTO> data) {
    this.data = data;
  }

  @Override
  public SecureEntryDTO getUserSecureEntry(Map<String, Object> params) {
    SecureEntryDTO secureEntry = null;

    // A missing or null alias throws IllegalArgumentException. A value that is not a String fails
    // the cast with ClassCastException.
    String alias = (String)Optional.ofNullable(params.get(PARAM_ALIAS))
        .orElseThrow(() -> new IllegalArgumentException("Alias parameter is required."));


    SecureEntryDTO entry = data.get(alias);
    if (entry != null) {
      // Returns a new DTO with the fields copied, not the stored instance. An unknown alias yields
      // null.
      secureEntry = new SecureEntryDTO(entry.getAlias(), entry.getKey(), entry.getValue(), entry.getLastUpdateDate());
    }

    return secureEntry;
  }
}
