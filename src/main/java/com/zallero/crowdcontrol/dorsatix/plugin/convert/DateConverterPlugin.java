package com.zallero.crowdcontrol.dorsatix.plugin.convert;

import com.dorsadex.utils.ct.date.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Converter that reformats a date, e.g. {@code <convert-date for="date"
 * input-formats="yyyy-MM-dd|MM/dd/yyyy" output-format="dd.MM.yyyy"/>} inside convert-json.
 */
public class DateConverterPlugin extends AbstractConverterPlugin {

    private static final String PLUGIN_NAME = "convert-date";
    private static final String INPUT_FORMATS = "input-formats";
    private static final String OUTPUT_FORMAT = "output-format";
    /**
     * StringUtils.split treats this as a plain separator character, not a regex, so "|" needs no
     * escaping.
     */
    private static final String FORMATS_SEPARATOR = "|";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        // Overriding replaces the base list, so FOR and ON_ERROR are listed again here.
        return new String[]{FOR, INPUT_FORMATS, OUTPUT_FORMAT, ON_ERROR};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{OUTPUT_FORMAT};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String outputFormat = evaluateAttribute(OUTPUT_FORMAT, scraper);
        // convert-json runs converters directly, so the required attribute is checked here too.
        if (outputFormat == null) {
            throw new PluginException("Plugin " + PLUGIN_NAME + " needs attribute " + OUTPUT_FORMAT);
        }
        try {
            // A null input-format list makes DateTimeUtils try its DATE_FORMATS.
            return new NodeVariable(DateTimeUtils.reformatDate(getInputValue(), getInputFormats(scraper), outputFormat));
        } catch (RuntimeException e) {
            // An unparseable date gives an empty result unless on-error says otherwise.
            return handleErrorValue(scraper, new EmptyVariable(), e);
        }
    }

    /**
     * The "|"-separated input formats; null without the attribute, so DateTimeUtils tries its
     * DATE_FORMATS.
     */
    private List<String> getInputFormats(Scraper scraper) {
        String inputFormats = evaluateAttribute(INPUT_FORMATS, scraper);
        // A blank attribute counts as absent.
        if (StringUtils.isBlank(inputFormats)) {
            return null;
        }
        List<String> formats = new ArrayList<>();
        // Empty and blank pieces are dropped and the rest trimmed. Example: "yyyy-MM-dd|
        // |MM/dd/yyyy " gives [yyyy-MM-dd, MM/dd/yyyy].
        for (String format : StringUtils.split(inputFormats, FORMATS_SEPARATOR)) {
            if (StringUtils.isNotBlank(format)) {
                formats.add(format.trim());
            }
        }
        // A value of only separators, such as "|", is not blank, so it gives an empty list rather
        // than null.
        return formats;
    }
}
