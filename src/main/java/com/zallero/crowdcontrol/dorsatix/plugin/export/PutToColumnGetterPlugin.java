/*
 * evaluateValueSourceDescriptor builds the method name once from the property attribute.
 * obtainValueToPut then calls it on one item through invokeMethodWithoutParams.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.export;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.runtime.Scraper;

/**
 * Puts to the column, for each list item, the value of the getter of the given property
 * ("title" calls getTitle()).
 */
public class PutToColumnGetterPlugin extends PutToColumnAbstractPlugin {

    public static final String PLUGIN_NAME = "put-to-column-getter";
    private static final String PROPERTY = "property";
    private static final String GETTER_PREFIX = "get";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        // Trimming comes before capitalizing, so " title " gives "getTitle". Only the first letter
        // is raised, so "URL" gives "getURL".
        return GETTER_PREFIX + StringUtils.capitalize(evaluateAttribute(PROPERTY, scraper).trim());
    }

    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object targetObject) {
        Object value = invokeMethodWithoutParams(valueSourceDescriptor, targetObject);
        // A null result stays null instead of becoming the text "null".
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{NAME, PROPERTY};
    }

    @Override
    public String[] getRequiredAttributes() {
        // Both attributes are required, since the getter name can't be built without property.
        return new String[]{NAME, PROPERTY};
    }
}
