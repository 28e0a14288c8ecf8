/*
 * Process-wide, lazily created cache that memoises computed values by string key.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

final class InMemoryCacheHolder implements CacheHolder {

    /**
     * Holds at most 1000 entries and evicts less recently used ones past that; an entry is dropped
     * ten minutes after its last read or write.
     */
    private final Cache<String, Object> cache = CacheBuilder.newBuilder()
            .maximumSize(1000L)
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .build();

    @Override
    public Object getOrCompute(String key, Supplier<Object> supplier) {
        try {
            // Guava runs the supplier only for an absent key, and concurrent callers for the same
            // key wait for that one result.
            return cache.get(key, supplier::get);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    void invalidateAll() {
        cache.invalidateAll();
    }

    static InMemoryCacheHolder getInstance() {
        return InMemoryCacheHolder.SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation thread-safe without locks.
     */
    private static final class SingletonHolder {
        private static final InMemoryCacheHolder INSTANCE = new InMemoryCacheHolder();
    }
}
