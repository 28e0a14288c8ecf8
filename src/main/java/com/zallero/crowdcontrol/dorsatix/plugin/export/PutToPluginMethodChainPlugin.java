package com.zallero.crowdcontrol.dorsatix.plugin.export;

import org.dorsatix.runtime.Scraper;

/**
 * Puts to the column, for each list item, the result of a chain of methods without parameters:
 * "getParentFile.getName" calls getParentFile() on the item and getName() on its result. A null
 * on the way gives an empty value.
 */
public class PutToPluginMethodChainPlugin extends PutToColumnAbstractPlugin {

    public static final String PLUGIN_NAME = "put-to-column-method-chain";
    private static final String METHOD_CHAIN = "method-chain";
    /**
     * This is a regex because String.split takes one. An unescaped dot would match every
     * character.
     */
    private static final String CHAIN_SEPARATOR = "\\.";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    protected String evaluateValueSourceDescriptor(Scraper scraper) {
        return evaluateAttribute(METHOD_CHAIN, scraper).trim();
    }

    @Override
    protected String obtainValueToPut(String valueSourceDescriptor, Object targetObject) {
        Object value = targetObject;
        // "getParentFile.getName" splits into two names, and each is trimmed before its call.
        for (String methodName : valueSourceDescriptor.split(CHAIN_SEPARATOR)) {
            // This is checked before each call, so a null partway through ends the chain instead
            // of calling a method on null.
            if (value == null) {
                return null;
            }
            value = invokeMethodWithoutParams(methodName.trim(), value);
        }
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{NAME, METHOD_CHAIN};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME, METHOD_CHAIN};
    }
}
