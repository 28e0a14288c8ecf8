package com.dorsadex.bot.service;

/**
 * The secrets vault of the control tower, keyed by alias; the boolean results report whether each
 * change succeeded.
 */
public interface ISecureStoreService {

    /**
     * Returns the vault entry stored under this alias.
     */
    SecureEntryDTO getEntry(String alias);

    /**
     * Stores a key and its value under the alias.
     */
    boolean saveEntry(String alias, String key, String value);

    boolean updateEntry(String alias, String key, String value);

    boolean resetEntry(String alias);

    boolean deleteEntry(String alias);
}
