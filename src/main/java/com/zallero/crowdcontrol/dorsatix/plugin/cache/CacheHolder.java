package com.zallero.crowdcontrol.dorsatix.plugin.cache;

import java.util.function.Supplier;

/**
 * Cache of values by key; a value is computed by the supplier only when the key is not cached.
 */
public interface CacheHolder {

    /**
     * The supplier is called only for a key that is not yet cached.
     */
    Object getOrCompute(String key, Supplier<Object> supplier);
}
