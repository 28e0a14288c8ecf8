// Stand-in for the engine (org.dorsatix): the plain part that lets the project's plugins run.
package org.dorsatix.runtime.processors;

import org.dorsatix.definition.DorsaTixPluginDef;
import org.dorsatix.definition.IElementDef;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.templaters.BaseTemplater;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the plugins: an element named by getName(), with attributes and a body. A plugin made
 * outside a configuration has no attributes.
 */
public abstract class DorsaTixPlugin extends BaseProcessor {

    protected DorsaTixPluginDef elementDef;

    public abstract String getName();

    public abstract Variable executePlugin(Scraper scraper, ScraperContext context);

    public String[] getValidAttributes() {
        return new String[0];
    }

    public String[] getRequiredAttributes() {
        return new String[0];
    }

    @SuppressWarnings("rawtypes")
    public Class[] getDependantProcessors() {
        return new Class[0];
    }

    public boolean hasBody() {
        return true;
    }

    public void setElementDef(DorsaTixPluginDef elementDef) {
        this.elementDef = elementDef;
    }

    @Override
    public DorsaTixPluginDef getElementDef() {
        return elementDef;
    }

    public Map<String, String> getAttributes() {
        return elementDef == null ? new HashMap<>() : elementDef.getAttributes();
    }

    @Override
    public Variable execute(Scraper scraper, ScraperContext context) {
        for (String required : getRequiredAttributes()) {
            if (!getAttributes().containsKey(required)) {
                throw new PluginException("Plugin " + getName() + " needs attribute " + required);
            }
        }
        return executePlugin(scraper, context);
    }

    public Variable executeBody(Scraper scraper, ScraperContext context) {
        return scraper.executeBody(elementDef == null ? new IElementDef[0] : elementDef.getOperationDefs());
    }

    /** The templated attribute value, or null when the attribute is absent. */
    public String evaluateAttribute(String name, Scraper scraper) {
        String value = getAttributes().get(name);
        return value == null ? null : BaseTemplater.execute(value, scraper.getScriptEngine(), elementDef);
    }

    public boolean evaluateAttributeAsBoolean(String name, boolean defaultValue, Scraper scraper) {
        return CommonUtil.getBooleanValue(evaluateAttribute(name, scraper), defaultValue);
    }

    /** The attribute as a number; the default when it is absent or not a number. */
    public int evaluateAttributeAsInteger(String name, int defaultValue, Scraper scraper) {
        String value = evaluateAttribute(name, scraper);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double evaluateAttributeAsDouble(String name, double defaultValue, Scraper scraper) {
        String value = evaluateAttribute(name, scraper);
        try {
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
