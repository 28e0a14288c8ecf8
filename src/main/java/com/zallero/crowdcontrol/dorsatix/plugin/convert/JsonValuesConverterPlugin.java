/*
 * Rewrites selected fields inside a JSON document by running this plugin's nested converter
 * plugins on them. executePlugin parses the value attribute as a map of lists of string maps and
 * works on the list under the first entry. For each nested converter it reads the for attribute
 * through getTargetJsonValueNames to learn which keys that converter handles. Each matching value
 * goes to a fresh converter instance and is replaced in place by its output, after which the whole
 * map is serialised back. An empty converter output stops the run and defers to handleErrorValue.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.convert;

import com.dorsadex.utils.gson.GsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.definition.IElementDef;
import org.dorsatix.definition.DorsaTixPluginDef;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.scripting.ScriptEngine;
import org.dorsatix.runtime.templaters.BaseTemplater;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Plugin converts value from JSON map using other converter plugins
 */
public class JsonValuesConverterPlugin extends AbstractConverterPlugin {

    private static final Logger logger = LoggerFactory.getLogger(JsonValuesConverterPlugin.class);

    private static final String PLUGIN_NAME = "convert-json";
    private static final String VALUE = "value";

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{VALUE, "on-error"};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        String jsonString = evaluateAttribute(VALUE, scraper);
        Map<String, List<Map<String, String>>> input = GsonUtils.GSON.fromJson(jsonString, GsonUtils.TYPE_MAP_STRING_LIST_MAP_STRING);
        // Only the list under the first key in iteration order is converted; any other top-level
        // entries are written back untouched, and an empty object has no first value, so next()
        // throws NoSuchElementException.
        List<Map<String, String>> listValues = input.values().iterator().next();
        IElementDef[] converterDefs = getElementDef().getOperationDefs();
        // Converters run in definition order over the same maps, so a key named by two converters
        // has the second applied to the first one's output.
        for (IElementDef converterDef : converterDefs) {
            // Child definitions that are not plugin definitions are ignored.
            if (converterDef instanceof DorsaTixPluginDef) {
                DorsaTixPluginDef converterPluginDef = (DorsaTixPluginDef) converterDef;
                List<String> targetJsonValueNames = getTargetJsonValueNames(converterPluginDef, scraper);
                // This only logs; with an empty name list no key matches below, so the converter
                // changes nothing.
                if (targetJsonValueNames.isEmpty()) {
                    logger.debug("Converter plugin '{}' was skipped. It does not have '{}' attribute values",
                            converterPluginDef.getShortElementName(), "for");
                }
                for (Map<String, String> values : listValues) {
                    for (String valueName : values.keySet()) {
                        if (targetJsonValueNames.contains(valueName)) {
                            String value = values.get(valueName);
                            // A new plugin instance per value keeps one value's input from
                            // carrying over into the next conversion.
                            AbstractConverterPlugin plugin =
                                    (AbstractConverterPlugin) converterPluginDef.createPlugin();
                            plugin.setInputValue(value);
                            Variable result = plugin.executePlugin(scraper, context);
                            String convertedValue = result.toString();
                            // An empty output counts as a failed conversion: the remaining
                            // conversions are abandoned and the result of handleErrorValue is
                            // returned instead.
                            if (convertedValue.isEmpty()) {
                                return handleErrorValue(scraper, result, null);
                            }
                            // put on an existing key only replaces its value, so the map is not
                            // structurally modified while its keySet is being iterated.
                            values.put(valueName, convertedValue);
                        }
                    }
                }
            }
        }
        String outputJson = GsonUtils.GSON.toJson(input);
        return new NodeVariable(outputJson);
    }

    /**
     * The for attribute is evaluated as a template, split on commas, trimmed, and stripped of
     * blank pieces, so " price, ,qty" gives [price, qty] and a null evaluation gives an empty
     * list.
     */
    private List<String> getTargetJsonValueNames(DorsaTixPluginDef converterPluginDef, Scraper scraper) {
        String attributeExp = converterPluginDef.getAttributes().get("for");
        ScriptEngine scriptEngine = scraper.getScriptEngine();
        String attributeValue = BaseTemplater.execute(attributeExp, scriptEngine, converterPluginDef);

        List<String> result = new ArrayList<>();
        if (attributeValue != null) {
            for (String s : attributeValue.split(",")) {
                s = s.trim();
                if (StringUtils.isNotBlank(s)) {
                    result.add(s);
                }
            }
        }
        return result;
    }
}
