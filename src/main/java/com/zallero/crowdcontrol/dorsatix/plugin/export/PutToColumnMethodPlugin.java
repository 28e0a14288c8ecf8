/*
 * This follows the same two-step flow as put-to-column-getter, but takes the method attribute as
 * the method name, only trimmed, so "size" calls size().
 */
package com.zallero.crowdcontrol.dorsatix.plugin.export;

import org.dorsatix.runtime.Scraper;

/**
 * Puts to the column, for each list item, the result of the given method without parameters.
 */
public class PutToColumnMethodPlugin extends PutToColumnAbstractPlugin {

    public static final String PLUGIN_NAME = "put-to-column-method";
    private static final String METHOD = "method";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        // No prefix or capitalization is added here, so the attribute must match the method name
        // exactly.
        return evaluateAttribute(METHOD, scraper).trim();
    }

    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object targetObject) {
        Object value = invokeMethodWithoutParams(valueSourceDescriptor, targetObject);
        // A null result stays null; any other value is turned into text with String.valueOf.
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{NAME, METHOD};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME, METHOD};
    }
}
