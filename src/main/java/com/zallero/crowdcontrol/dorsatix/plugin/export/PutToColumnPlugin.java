package com.zallero.crowdcontrol.dorsatix.plugin.export;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.runtime.Scraper;

/**
 * Puts to the column, for each list item, the entry of the given key when the item is a map, or
 * the item itself.
 */
public class PutToColumnPlugin extends PutToColumnAbstractPlugin {

    public static final String PLUGIN_NAME = "put-to-column";
    private static final String KEY = "key";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        // The key is not trimmed, unlike the other put-to-column plugins, so spaces in it count.
        return evaluateAttribute(KEY, scraper);
    }

    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object targetObject) {
        Object value = targetObject;
        // With no key, or when the item is not a map, the item itself is put. A map that lacks the
        // key gives null.
        if (StringUtils.isNotEmpty(valueSourceDescriptor) && targetObject instanceof Map) {
            value = ((Map<?, ?>) targetObject).get(valueSourceDescriptor);
        }
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{NAME, KEY};
    }

    @Override
    public String[] getRequiredAttributes() {
        // The key is optional, and leaving it out puts each item whole.
        return new String[]{NAME};
    }
}
