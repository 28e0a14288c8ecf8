// Stand-in for the maker's cached REST templates factory (com.dorsadex.service): a small working
// replacement.
package com.dorsadex.service;

import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Gives one REST template per connection, made on first use and kept. */
public final class CachedRestTemplatesFactory {

    private static final CachedRestTemplatesFactory INSTANCE = new CachedRestTemplatesFactory();

    private final Map<WebServiceConnectionProperties, DorsadexRestTemplate> templates = new ConcurrentHashMap<>();

    private CachedRestTemplatesFactory() {
    }

    public static CachedRestTemplatesFactory getInstance() {
        return INSTANCE;
    }

    public DorsadexRestTemplate getRestTemplate(WebServiceConnectionProperties connectionProperties) {
        return templates.computeIfAbsent(connectionProperties, DorsadexRestTemplate::new);
    }
}
