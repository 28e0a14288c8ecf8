package com.zallero.crowdcontrol.dorsatix.plugin.export;

import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

public abstract class PutToColumnAbstractPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(PutToColumnAbstractPlugin.class);

    protected static final String NAME = "name";

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug("Start executing " + getName() + " plugin");
        MultiColumnPlugin parentPlugin = scraper.getRunningProcessorOfType(MultiColumnPlugin.class);
        ExportPlugin exportPlugin = scraper.getRunningProcessorOfType(ExportPlugin.class);
        if (parentPlugin != null) {
            List<?> list = parentPlugin.getList();
            String name = evaluateAttribute(NAME, scraper);
            logger.trace(getName() + " plugin is ready to put data to aws hit question, column name = '" + name + "'");
            String valueSourceDescriptor = evaluateValueSourceDescriptor(scraper);
            for (Object object : list) {
                Object targetObject = object;
                if (object instanceof NodeVariable) {
                    targetObject = ((NodeVariable) object).getWrappedObject();
                }
                String value = obtainValueToPut(valueSourceDescriptor, targetObject);
                if (value == null) {
                    value = "";
                }
                parentPlugin.setIsResult(true);
                exportPlugin.addAnswer(name, value, true);
                logger.trace("Successfully put to aws hit question '" + value
                        + "' to column '" + name
                        + "', but yet not saved."
                        + "Used exportPluginHelper : " + getName());
            }
            return new EmptyVariable();
        } else {
            String errorMessage = getName() + " element should have parent element export!!!";
            logger.error(errorMessage);
            throw new PluginException(errorMessage);
        }
    }

    /**
     * @return String representing value entity performing as value source for {@code #obtainValueToPut(String, Object)} method
     */
    protected abstract String evaluateValueSourceDescriptor(Scraper scraper);

    /**
     * Obtains value to put to column as string
     *
     * @param valueSourceDescriptor description of entity to be used to obtain source value
     * @param targetObject          original object to obtain value from
     * @return String representation of target value to put to 'aws hit question'
     */
    protected abstract String obtainValueToPut(String valueSourceDescriptor, Object targetObject);

    /**
     * Invokes method without params for given object
     *
     * @param methodName    name of method
     * @param targetElement object to invoke method for
     * @return result of method invocation
     */
    protected Object invokeMethodWithoutParams(String methodName, Object targetElement) {
        Class classObj = targetElement.getClass();
        try {
            Method method = classObj.getMethod(methodName);
            return method.invoke(targetElement);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            throw new PluginException(e);
        }
    }
}
