/*
 * Gives plugins and scripts one place to read host-set context variables as text or as wrapped
 * objects. From those variables it assembles credentials, a Basic authorization header, connection
 * properties and proxy settings. It also walks dotted paths such as "a.b[0]" through variables,
 * maps, lists, arrays and getters. Finally, it builds scraper configurations from text, class-path
 * resources, files, URLs, streams or sources, and builds scrapers from them. All members are
 * static and the class keeps no state.
 */
package com.zallero.crowdcontrol.dorsatix.util;

import com.dorsadex.utils.security.Credentials;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.definition.ScraperConfiguration;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.ExecutionFinishListener;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.plugins.DbColumnDescription;
import org.dorsatix.runtime.processors.plugins.DbRowVariable;
import org.dorsatix.runtime.scripting.BeanShellScriptEngine;
import org.dorsatix.runtime.scripting.ScriptEngine;
import org.dorsatix.runtime.scripting.ScriptEngineConfiguration;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.Variable;
import org.xml.sax.InputSource;

/**
 * Helpers that plugins and configuration scripts use to read what the host put into the context,
 * and to create scrapers. The context names the host sets are the constants below.
 */
public final class DorsaTixUtil {

    /**
     * Variable names looked up in the scraper context; the getters below read them as text, so a
     * variable that is not set yields null rather than an error.
     */
    public static final String INTERNAL_APPLICATION_HOST = "internalApplicationHost";
    public static final String INTERNAL_APPLICATION_CONTEXT_PATH = "internalApplicationContextPath";
    public static final String DORSADEX_ACCESS_KEY = "dorsadexAccessKey";
    public static final String DORSADEX_SECRET_KEY = "dorsadexSecretKey";
    public static final String REST_BASE_PATH = "restBasePath";
    public static final String USER_NAME = "userName";
    public static final String USER_PASSWORD = "userPassword";
    public static final String TENANT_ID = "tenantId";
    public static final String BP_INSTANCE_UUID = "bpInstanceUuid";
    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_PORT = "proxyPort";
    public static final String PROXY_USERNAME = "proxyUsername";
    public static final String PROXY_PASSWORD = "proxyPassword";

    /**
     * Working directory handed to every Scraper built here; "." is the process's current
     * directory.
     */
    private static final String WORKING_DIR = ".";

    private DorsaTixUtil() {
        // Throwing here also stops creation through reflection, not only through the private
        // access.
        throw new UnsupportedOperationException("Can not create utility class");
    }

    /** The text of the context variable, or null when it is not set. */
    public static String getPropertyValue(final ScraperContext context, final String property) {
        Variable variable = context.getVar(property);
        // The text comes from the variable's own toString.
        return variable == null ? null : variable.toString();
    }

    /** The object that the context variable wraps, or null when it is not set. */
    @SuppressWarnings("unchecked")
    public static <T> T getTypedPropertyValue(final ScraperContext context, final String property) {
        Variable variable = context.getVar(property);
        // The cast is unchecked because of erasure: a wrong T does not fail here but with a
        // ClassCastException where the caller uses the result as T.
        return variable == null ? null : (T) variable.getWrappedObject();
    }

    public static String getInternalApplicationContextPath(final ScraperContext context) {
        return getPropertyValue(context, INTERNAL_APPLICATION_CONTEXT_PATH);
    }

    public static String getInternalApplicationHost(final ScraperContext context) {
        return getPropertyValue(context, INTERNAL_APPLICATION_HOST);
    }

    public static String getDorsadexAccessKey(final ScraperContext context) {
        return getPropertyValue(context, DORSADEX_ACCESS_KEY);
    }

    public static String getDorsadexSecretKey(final ScraperContext context) {
        return getPropertyValue(context, DORSADEX_SECRET_KEY);
    }

    public static String getRestBasePath(final ScraperContext context) {
        return getPropertyValue(context, REST_BASE_PATH);
    }

    /** Basic authorization with the user's credentials. */
    public static Map<String, List<String>> getHeaderWithAuthorization(final ScraperContext context) {
        Credentials credentials = getUserCredentials(context);
        // Username and password are joined with a colon before encoding, and a null part turns
        // into the text "null". For user "a" and password "b" the token "a:b" encodes to "YTpi",
        // giving "Basic YTpi".
        String token = credentials.getUsername() + ":" + credentials.getPassword();
        String value = "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
        // A new mutable map on each call holding only the Authorization entry, so callers can add
        // their own headers to it.
        Map<String, List<String>> headers = new LinkedHashMap<>();
        headers.put("Authorization", Collections.singletonList(value));
        return headers;
    }

    public static Credentials getUserCredentials(final ScraperContext context) {
        // Each of the three context values is null when its variable is not set.
        return new Credentials(getPropertyValue(context, USER_NAME), getPropertyValue(context, USER_PASSWORD),
                getPropertyValue(context, TENANT_ID));
    }

    public static WebServiceConnectionProperties createBaseConnectionProperties(final ScraperContext context) {
        // Reads the five values afresh on each call, so later context changes show up in the next
        // result.
        return new WebServiceConnectionProperties(getInternalApplicationHost(context),
                getInternalApplicationContextPath(context), getDorsadexAccessKey(context),
                getDorsadexSecretKey(context), getUserCredentials(context));
    }

    public static boolean isNull(Variable hostVariable) {
        return hostVariable == null || hostVariable.getWrappedObject() == null;
    }

    public static boolean isNullOrEmpty(Variable hostVariable) {
        // Emptiness is judged on the variable's toString text, so a string holding only a space
        // counts as not empty.
        return isNull(hostVariable) || hostVariable.toString().isEmpty();
    }

    public static Object getWrappedObjFromContext(ScraperContext context, String path) {
        // Splits on every dot, so a name that contains a dot cannot be addressed. Trace for
        // "order.items[1].name": the context variable "order" is unwrapped, then property "items"
        // is read and element 1 taken, then property "name" is read.
        String[] parts = path.split("\\.");
        // Only the first part is looked up in the context; its brackets are stripped for the
        // lookup and applied by index on the next line.
        Object current = variableConvertToObject(context.get(StringUtils.substringBefore(parts[0], "[")));
        current = index(current, parts[0]);
        // The loop stops as soon as a step yields null, and the method then returns null instead
        // of failing.
        for (int i = 1; i < parts.length && current != null; i++) {
            current = index(property(current, StringUtils.substringBefore(parts[i], "[")), parts[i]);
        }
        return current;
    }

    public static Object getWrappedObjFromContext(Scraper scraper, String path) {
        return getWrappedObjFromContext(scraper.getContext(), path);
    }

    private static Object property(Object target, String name) {
        if (target == null) {
            return null;
        }
        // Maps are read by key, so a map's own getters are never reached through a path.
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(name);
        }
        // For name "active" it tries getActive and then isActive; getMethod sees only public
        // methods, including inherited ones.
        String getter = StringUtils.capitalize(name);
        for (String prefix : new String[]{"get", "is"}) {
            try {
                return target.getClass().getMethod(prefix + getter).invoke(target);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (ReflectiveOperationException e) {
                // Any reflective failure other than a missing method, such as an exception thrown
                // by the getter itself, is wrapped in a PluginException.
                throw new PluginException("Can not read " + name + " of " + target.getClass().getName(), e);
            }
        }
        // Neither getter exists, so this path step yields null.
        return null;
    }

    /** Applies the "[i]" indexes of a path part, e.g. "objects[0]". */
    private static Object index(Object target, String part) {
        Object current = target;
        int open = part.indexOf('[');
        while (open >= 0 && current != null) {
            // Each bracket pair is applied in turn, so "m[0][2]" takes element 0 and then element
            // 2 of that; a non-numeric index throws NumberFormatException.
            int index = Integer.parseInt(part.substring(open + 1, part.indexOf(']', open)));
            if (current instanceof List) {
                List<?> list = (List<?>) current;
                // An index at or past the end gives null rather than an exception.
                current = index < list.size() ? list.get(index) : null;
            } else if (current.getClass().isArray()) {
                current = index < Array.getLength(current) ? Array.get(current, index) : null;
            } else {
                // Indexing anything but a list or an array ends the path with null.
                return null;
            }
            open = part.indexOf('[', open + 1);
        }
        return current;
    }

    /** Unwraps variables: a list variable into a list, a row into a map; other objects stay. */
    public static Object variableConvertToObject(Object var) {
        if (var instanceof DbRowVariable) {
            return dbrowConvert((DbRowVariable) var);
        }
        if (var instanceof ListVariable) {
            List<Object> result = new ArrayList<>();
            // Each item is converted again, so a list of rows becomes a list of maps and nested
            // lists stay nested.
            for (Variable item : ((ListVariable) var).toList()) {
                result.add(variableConvertToObject(item));
            }
            return result;
        }
        if (var instanceof Variable) {
            return ((Variable) var).getWrappedObject();
        }
        return var;
    }

    public static Map<String, Object> dbrowConvert(DbRowVariable row) {
        Map<String, Object> result = new LinkedHashMap<>();
        DbColumnDescription[] columns = row.getColumnDescriptions();
        Object[] data = row.getData();
        // Columns drive the loop: data values beyond the column count are dropped and missing ones
        // map to null. A repeated column name keeps its first position but takes the later value.
        for (int i = 0; i < columns.length; i++) {
            result.put(columns[i].getName(), i < data.length ? data[i] : null);
        }
        return result;
    }

    /** The proxy set in the context, or null when no proxy host is set. */
    public static ProxyInfo getProxyInfo(Scraper scraper) {
        ScraperContext context = scraper.getContext();
        String host = getPropertyValue(context, PROXY_HOST);
        // A blank host, not only a missing one, means no proxy.
        if (StringUtils.isBlank(host)) {
            return null;
        }
        String port = getPropertyValue(context, PROXY_PORT);
        // A blank port defaults to 80; otherwise it is trimmed and parsed, so " 8080 " gives 8080
        // and a non-numeric value throws NumberFormatException. Username and password are null
        // when not set.
        return new ProxyInfo(host, StringUtils.isBlank(port) ? 80 : Integer.parseInt(port.trim()),
                getPropertyValue(context, PROXY_USERNAME), getPropertyValue(context, PROXY_PASSWORD));
    }

    /** Calls the listener once when the scraper of the context ends its execution. */
    public static void addExecutionFinishListener(ScraperContext context, ExecutionFinishListener listener) {
        context.getScraper().addExecutionFinishListener(listener);
    }

    public static Scraper createScraperFromContent(String configCode) {
        return createScraper(createScraperConfigurationFromContent(configCode));
    }

    public static Scraper createScraperFromResource(String configurationName) {
        return createScraper(createScraperConfigurationFromResource(configurationName));
    }

    public static Scraper createScraper(final ScraperConfiguration scraperConfiguration) {
        return new Scraper(scraperConfiguration, WORKING_DIR);
    }

    public static ScraperConfiguration createScraperConfigurationFromResource(String configurationName) {
        // Looked up by class-loader resource name, which takes no leading slash; a missing
        // resource fails with PluginException rather than returning null.
        InputStream is = DorsaTixUtil.class.getClassLoader().getResourceAsStream(configurationName);
        if (is == null) {
            throw new PluginException("No configuration resource " + configurationName);
        }
        return createScraperConfigurationAndClose(is);
    }

    public static ScraperConfiguration createScraperConfigurationFromContent(String configCode) {
        // A StringReader holds no outside resource, so nothing here needs closing.
        return createScraperConfigurationFromSource(new InputSource(new StringReader(configCode)));
    }

    public static ScraperConfiguration createScraperConfigurationFromFile(String fullPath) throws FileNotFoundException {
        // A missing file throws FileNotFoundException from the stream constructor; otherwise the
        // stream is closed after parsing.
        return createScraperConfigurationAndClose(new FileInputStream(fullPath));
    }

    private static ScraperConfiguration createScraperConfigurationAndClose(InputStream is) {
        // The try-with-resources closes the passed-in stream even when parsing throws, and an
        // IOException, e.g. from closing, is rethrown unchecked.
        try (is) {
            return createScraperConfigurationFromStream(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ScraperConfiguration createScraperConfigurationFromUrl(String url) throws IOException {
        // Unlike the file and resource variants, an IOException here stays checked and reaches the
        // caller; the stream is closed either way.
        try (InputStream is = new URL(url).openStream()) {
            return createScraperConfigurationFromStream(is);
        }
    }

    public static ScraperConfiguration createScraperConfigurationFromStream(InputStream is) {
        return createScraperConfigurationFromSource(new InputSource(is));
    }

    public static ScraperConfiguration createScraperConfigurationFromSource(InputSource source) {
        return new ScraperConfiguration(source);
    }

    /**
     * A configuration whose scrapers share one BeanShell engine: the given one, or a new one made
     * from the engine configuration; the variables are set into it.
     */
    public static ScraperConfiguration createPoolableScraperConfiguration(final BeanShellScriptEngine scriptEngine,
            final InputSource inputSource, final ScriptEngineConfiguration configuration,
            final Map<String, Object> variables) {
        ScraperConfiguration scraperConfiguration = createScraperConfigurationFromSource(inputSource);
        // A given engine is used as it is, and the engine configuration is then not consulted.
        ScriptEngine engine = scriptEngine != null ? scriptEngine : new BeanShellScriptEngine(configuration);
        if (variables != null) {
            // Each entry is set into the engine before it is attached, and a null map is skipped;
            // a passed-in engine keeps these variables for anyone else holding it.
            variables.forEach(engine::setVariable);
        }
        scraperConfiguration.setScriptEngine(engine);
        return scraperConfiguration;
    }
}
