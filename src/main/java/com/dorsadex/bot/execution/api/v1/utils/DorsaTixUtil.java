package com.dorsadex.bot.execution.api.v1.utils;

import com.zallero.crowdcontrol.dorsatix.util.ProxyInfo;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.dorsadex.utils.security.Credentials;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.dorsatix.definition.ScraperConfiguration;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.plugins.DbRowVariable;
import org.dorsatix.runtime.scripting.BeanShellScriptEngine;
import org.dorsatix.runtime.scripting.ScriptEngineConfiguration;
import org.dorsatix.runtime.variables.Variable;
import org.xml.sax.InputSource;

/**
 * Public facade. Every method delegates unchanged to the DorsaTixUtil class of the same name in
 * the crowdcontrol util package, so behavior on null or missing values is whatever that class
 * does.
 */
public final class DorsaTixUtil {

	private DorsaTixUtil() {
		throw new UnsupportedOperationException("Can not create utility class");
	}
	
	
	public static String getPropertyValue(final ScraperContext context, final String property) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getPropertyValue(context, property);
	}
	
	/**
	 * The cast is unchecked. A wrong target type fails at the caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getTypedPropertyValue(final ScraperContext context, final String property) {
		return (T)com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getTypedPropertyValue(context, property);
	}
	
	
	/**
	 * Returns the context path of the application, looks up in the {@link ScraperContext}
	 * 
	 * @param context the scraper context
	 * @return the context path
	 */
	public static String getInternalApplicationContextPath(final ScraperContext context) {
	    return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getInternalApplicationContextPath(context);
	}

	/**
	 * Returns the host of the application, looks up in the {@link ScraperContext}
	 * 
	 * @param context the scraper context
	 * @return the host path
	 */
	public static String getInternalApplicationHost(final ScraperContext context) {
	    return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getInternalApplicationHost(context);
	}

	public static String getDorsadexAccessKey(final ScraperContext context) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getDorsadexAccessKey(context);
	}

	public static String getDorsadexSecretKey(final ScraperContext context) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getDorsadexSecretKey(context);		
	}

	public static String getRestBasePath(final ScraperContext context) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getRestBasePath(context);
	}

	/**
	 * Builds the authorization header map from the context, in the form expected for HTTP headers:
	 * one name to many values.
	 */
	public static Map<String, List<String>> getHeaderWithAuthorization(final ScraperContext context) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getHeaderWithAuthorization(context);
	}

	public static Credentials getUserCredentials(final ScraperContext context) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getUserCredentials(context);
	}
	
	/**
	 * Changes to the base connection properties belong in the delegate, so both APIs stay the
	 * same.
	 */
	public static WebServiceConnectionProperties createBaseConnectionProperties(final ScraperContext context) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createBaseConnectionProperties(context);
	}
	
	/**
	 * Returns true if the given <code>hostVariable</code> is null or is attached to a null value.
	 */
	public static boolean isNull(Variable hostVariable) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.isNull(hostVariable);
	}

	/**
	 * Returns true if the given <code>hostVariable</code> is null or is attached to a null value or empty string value.
	 */
	public static boolean isNullOrEmpty(Variable hostVariable) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.isNullOrEmpty(hostVariable);
	}

	/**
	 * Utility method for getting object from the context by specified path.
	 *
	 * @param context Current context
	 * @param path Path to object, e.g. entity.someSpField.objects[0]
	 * @return Converted object or null
	 */
	public static Object getWrappedObjFromContext(ScraperContext context, String path) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getWrappedObjFromContext(context, path);
	}

	/**
	 * Utility method for getting object from the scraper variables by specified path.
	 *
	 * @param scraper Current scraper
	 * @param path Path to object, e.g. entity.someSpField.objects[0]
	 * @return Converted object or null
	 */
	public static Object getWrappedObjFromContext(Scraper scraper, String path) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getWrappedObjFromContext(scraper, path);
	}

	/**
	 * Accepts any object, not only Variable.
	 */
	public static Object variableConvertToObject(Object var) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.variableConvertToObject(var);
	}

	/**
	 * Utility method for converting Db Row Variable into the Java Hash Map
	 *
	 * @param row DbRowVariable
	 * @return Hash Map that contains values from the Db Row Variable
	 */
	public static Map<String, Object> dbrowConvert(DbRowVariable row) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.dbrowConvert(row);
	}

	/**
	 * Returns proxy server defined in provider description
	 *
	 * @return proxy info
	 */
	public static ProxyInfo getProxyInfo(Scraper scraper) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.getProxyInfo(scraper);
	}

	/**
	 * Creates the scraper from the configuration code
	 *
	 * @param configCode scraper configuration code
	 * @return scraper
	 */
	public static Scraper createScraperFromContent(String configCode) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperFromContent(configCode);
	}

	/**
	 * Creates the scraper from the specified resource name
	 *
	 * @param configurationName name of the resource
	 * @return scraper
	 */
	public static Scraper createScraperFromResource(String configurationName) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperFromResource(configurationName);
	}

	/**
	 * Creates the scraper from the scraper configuration definition
	 * 
	 * @param scraperConfiguration scraper configuration definition
	 * 
	 * @return scraper
	 */
	public static Scraper createScraper(final ScraperConfiguration scraperConfiguration) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraper(scraperConfiguration);
	}
	
	/**
	 * Creates the scraper configuration from the specified resource name
	 *
	 * @param configurationName name of the resource
	 * @return scraper configuration
	 */
	public static ScraperConfiguration createScraperConfigurationFromResource(String configurationName) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperConfigurationFromResource(configurationName);
	}

	/**
	 * Creates the scraper configuration from the configuration code
	 *
	 * @param configCode scraper configuration code
	 * @return scraper configuration
	 */
	public static ScraperConfiguration createScraperConfigurationFromContent(String configCode) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperConfigurationFromContent(configCode);
	}
	
	/**
	 * Creates the scraper configuration definition from the specified file
	 *
	 * @param fullPath path to the file
	 * @return Web harvest scraper configuration definition
	 */
	public static ScraperConfiguration createScraperConfigurationFromFile(String fullPath) throws FileNotFoundException {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperConfigurationFromFile(fullPath);
	}
	
	/**
	 * Creates the scraper configuration definition from the specified file
	 *
	 * @param url URL to the file on a web server
	 * @return Web harvest scraper configuration definition
	 */
	public static ScraperConfiguration createScraperConfigurationFromUrl(String url) throws IOException {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperConfigurationFromUrl(url);
	}

	/**
	 * Creates the scraper configuration definition from the input stream
	 *
	 * @param is data input stream
	 * @return Web harvest scraper configuration definition
	 */
	public static ScraperConfiguration createScraperConfigurationFromStream(InputStream is) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperConfigurationFromStream(is);
	}

	/**
	 * Creates the saw scraper configuration definition from the XML source
	 *
	 * @param source data source
	 * @return saw scraper configuration definition
	 */
	public static ScraperConfiguration createScraperConfigurationFromSource(InputSource source) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createScraperConfigurationFromSource(source);
	}
	
	/**
	 * Creates the saw scraper configuration definition from the existing beanshell script engine if passed
	 * or from the configuration code, in case script engine is null.
	 *
	 * @param scriptEngine Beanshell script engine
	 *            
	 * @param inputSource Input source for scraper configuration
	 * @param configuration Script engine configuration
	 * @param variables Runtime scraper config variables
	 * 
	 * @return saw scraper configuration definition
	 */
	public static ScraperConfiguration createPoolableScraperConfiguration(
			final BeanShellScriptEngine scriptEngine, 
			final InputSource inputSource, 
			final ScriptEngineConfiguration configuration, 
			final Map<String, Object> variables) {
		return com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.createPoolableScraperConfiguration(scriptEngine
				, inputSource, configuration, variables);
	}
}
