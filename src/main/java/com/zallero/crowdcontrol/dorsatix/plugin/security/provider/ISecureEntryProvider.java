/*
 * Contract for fetching a secure entry from a parameter map, where the alias is read under
 * PARAM_ALIAS.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security.provider;

import com.dorsadex.bot.service.SecureEntryDTO;

import java.io.Serializable;
import java.util.Map;

@Deprecated
public interface ISecureEntryProvider extends Serializable {

  String PARAM_ALIAS = "alias";

  SecureEntryDTO getUserSecureEntry(Map<String, Object> params);
}
