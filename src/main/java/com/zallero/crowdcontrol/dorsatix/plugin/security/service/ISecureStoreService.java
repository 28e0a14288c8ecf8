/*
 * Store operations on secure entries keyed by alias: read, save, update, reset and delete. Each
 * write operation reports its outcome as a boolean.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security.service;

import com.zallero.crowdcontrol.dorsatix.web.dto.SecureEntryDTO;

@Deprecated
public interface ISecureStoreService {
  SecureEntryDTO getEntry(String alias);
  boolean saveEntry(String alias, String key, String value);
  boolean updateEntry(String alias, String key, String value);
  boolean resetEntry(String alias);
  boolean deleteEntry(String alias);
}
