package com.zallero.crowdcontrol.dorsatix.plugin.export;

import com.google.common.base.Preconditions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.scripting.ScriptEngine;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.Variable;

public class MultiColumnPlugin extends DorsaTixPlugin{

    private static final String EMPTY_LIST_MESSAGE = "Provided expression '%s' is empty or not defined. Please, make sure bot task configured properly. See full stack trace below";
    private static final Logger logger = LoggerFactory.getLogger(MultiColumnPlugin.class);
    public static final String VAR_START = "${";
    public static final String VAR_END = "}";
    private static final String LIST = "list";
    public static final String PLUGIN_NAME = "multi-column";
    private static final String SPLIT_RESULTS = "split-results";
    private List<?> list;
    private boolean isResult = false;

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug("Start executing multi-column plugin...");
        ExportPlugin parentPlugin = scraper.getRunningProcessorOfType(ExportPlugin.class);
        if (parentPlugin != null) {
        	parentPlugin.setWasMultiplying(true);
        	boolean isSplitResults = evaluateAttributeAsBoolean(SPLIT_RESULTS, false, scraper);
			parentPlugin.setSplitResults(isSplitResults);
        	list = evaluateList(LIST, scraper);
        	logger.debug("list attribute of multi-column plugin resolved, ready to execute child elements");
            Variable result = executeBody(scraper, context);
            if(isResult) {
            	parentPlugin.setIsResult(true);
            }
            logger.debug("Successfully executed multi-column plugin");
            return result;
        } else {
            String errorMessage = "multi-column element should have parent element export!!!";
            logger.error(errorMessage);
            throw new PluginException(errorMessage);
        }
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{LIST, SPLIT_RESULTS};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{LIST};
    }

    @Override
    public Class<?>[] getDependantProcessors() {
        return new Class[]{PutToColumnPlugin.class, PutToColumnGetterPlugin.class, PutToColumnMethodPlugin.class, PutToPluginMethodChainPlugin.class};
    }
    
    /**
     * Evaluates the single EL variable of the given attribute to a list.
     *
     * @param attName name of the attribute holding the EL expression
     */
    private List<?> evaluateList(String attName, Scraper scraper) {
    	ScriptEngine scriptEngine = scraper.getScriptEngine();
        String attValue = getAttributes().get(attName);
        final int startIndex = attValue.indexOf(VAR_START);
        final int endIndex = attValue.indexOf(VAR_END);
        validateElSingleVariable(attValue, startIndex, endIndex);
        String expression = attValue.substring(startIndex + VAR_START.length(), endIndex);
        Object evalList = scriptEngine.eval(expression);
        List<?> result = null;
        if(evalList instanceof List<?>){
            result = (List<?>) evalList;
        } else {
            Preconditions.checkArgument(evalList != null, EMPTY_LIST_MESSAGE, expression);
            ListVariable listVariable = (ListVariable) scriptEngine.eval(expression);
            result = (List<?>) listVariable.getWrappedObject();
        }
        return result;
    }

	public List<?> getList() {
		return list;
	}

	public void setIsResult(boolean result) {
		isResult = result;
	}
	
	private void validateElSingleVariable(String textToResolveEl, int startIndex, int endIndex) {
		 boolean isPrefixOk = startIndex >= 0 && startIndex < textToResolveEl.length();
	        boolean isPostfixOk = endIndex >= 0 && endIndex < textToResolveEl.length();
	        if(isPrefixOk && isPostfixOk){
	            boolean isPostfixAfterPrefix = endIndex > startIndex;
	            if(!isPostfixAfterPrefix){
	                String errorMessage = String.format("Incorrect format of EL in multi-column plugin, trying to resolve EL expression '%s', "
	                        + "but symbol '${' "
	                        + "should be before '}'", textToResolveEl);
	                logger.error(errorMessage);
	                throw new PluginException(errorMessage);
	            }
	            boolean isFormatOfElCorrect = endIndex == textToResolveEl.length() -1 && startIndex == 0;
	            if(isFormatOfElCorrect){
	            } else {
	                String errorMessage = String.format("Incorrect format of EL in multi-column plugin, trying to resolve EL expression '%s', "
	                        + "but it should start with symbol '${' "
	                        + "and end with '}' exactly, nothing excess", textToResolveEl);
	                logger.error(errorMessage);
	                throw new PluginException(errorMessage);
	            }
	        } else {
	            String errorMessage = String.format("Incorrect format of EL in multi-column plugin, trying to resolve EL expression '%s', but it should started from '${' symbol, and end with '}' symbol", textToResolveEl);
	            logger.error(errorMessage);
	            throw new PluginException(errorMessage);
	        }
	}
}
