package com.zallero.crowdcontrol.dorsatix.plugin.convert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Base of the converter plugins. A converter gets its input through setInputValue (convert-json
 * sets each value named in its "for" attribute) and answers a failed conversion through
 * handleErrorValue, following its "on-error" attribute.
 */
public abstract class AbstractConverterPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConverterPlugin.class);

    protected static final String FOR = "for";
    protected static final String ON_ERROR = "on-error";

    /**
     * The input is instance state set before each conversion, so one instance holds one input at a
     * time.
     */
    private String inputValue;

    @Override
    public String[] getValidAttributes() {
        return new String[]{FOR, ON_ERROR};
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    protected String getInputValue() {
        return inputValue;
    }

    /**
     * The result of a failed conversion: the templated "on-error" attribute when it is set,
     * otherwise the failed result as it is. The exception, if any, is logged.
     */
    protected Variable handleErrorValue(Scraper scraper, Variable result, Exception exception) {
        // exception may be null; then nothing is logged, and only on-error decides the result.
        if (exception != null) {
            logger.warn("Plugin '{}' can not convert '{}': {}", getName(), inputValue, exception.getMessage());
        }
        String onError = evaluateAttribute(ON_ERROR, scraper);
        // on-error is evaluated anew on each failure. Example: on-error="n/a" gives the node "n/a"
        // instead of the failed result.
        return onError != null ? new NodeVariable(onError) : result;
    }
}
