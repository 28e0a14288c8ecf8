/*
 * Checks the DorsaTixUtil helpers against real engine objects. The first test fills a scraper
 * context with plain values and reads them back through the lookup, connection, header,
 * null-check, path and conversion helpers. The second builds one small configuration from six
 * kinds of source, plus the poolable variant, then runs each scraper and checks the variable it
 * defines.
 */
package com.dorsadex.bot.execution.api.v1.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorsadex.utils.security.Credentials;
import com.zallero.crowdcontrol.dorsatix.util.ProxyInfo;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorsatix.definition.ScraperConfiguration;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.plugins.DbColumnDescription;
import org.dorsatix.runtime.processors.plugins.DbRowVariable;
import org.dorsatix.runtime.scripting.BeanShellScriptEngine;
import org.dorsatix.runtime.scripting.ScriptEngineConfiguration;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class DorsaTixUtilFacadeTest {

    /**
     * Defines one variable x whose script yields the string made, which assertMade looks for after
     * each run.
     */
    private static final String CONFIG = "<config><var-def name=\"x\"><script>'made'</script></var-def></config>";

    @Test
    void contextLookupsAndConversions() {
        Scraper scraper = DorsaTixUtil.createScraperFromContent("<config/>");
        ScraperContext context = scraper.getContext();
        // Each name is stored with its first four letters as its value, so internalApplicationHost
        // becomes inte and proxyHost becomes prox, and each getter below can be matched to its
        // variable by those letters.
        for (String name : new String[]{"internalApplicationHost", "internalApplicationContextPath", "dorsadexAccessKey",
                "dorsadexSecretKey", "restBasePath", "userName", "userPassword", "tenantId", "proxyHost"}) {
            scraper.addVariableToContext(name, name.substring(0, 4));
        }
        scraper.addVariableToContext("count", 3);
        scraper.addVariableToContext("entity", Map.of("field", Map.of("objects", List.of("first", "second"))));

        // The generic return type comes from the assignment, so the stored int comes back as
        // Integer 3.
        Integer count = DorsaTixUtil.getTypedPropertyValue(context, "count");
        assertEquals(3, count);
        // A name never added to the context gives null rather than an exception.
        assertNull(DorsaTixUtil.getPropertyValue(context, "missing"));
        WebServiceConnectionProperties connection = DorsaTixUtil.createBaseConnectionProperties(context);
        Credentials credentials = connection.getCredentials();
        // In order: host and context path are both inte, access and secret key both dors, the rest
        // base path is rest, user name and password both user, and the tenant is tena.
        assertEquals("inte inte dors dors rest user user tena", String.join(" ", connection.getHost(),
                connection.getContextPath(), connection.getAccessKey(), connection.getSecretKey(),
                DorsaTixUtil.getRestBasePath(context), credentials.getUsername(), credentials.getPassword(),
                credentials.getTenantId()));
        // The single Authorization entry uses the Basic scheme, built from the userName and
        // userPassword values, which are both user here.
        assertEquals(Map.of("Authorization", List.of("Basic dXNlcjp1c2Vy")), DorsaTixUtil.getHeaderWithAuthorization(context));
        // isNull is true for Java null and for an EmptyVariable, but false for a node holding an
        // empty string; isNullOrEmpty also counts that empty node as empty and treats only the
        // node x as filled.
        assertEquals(List.of(true, true, false, true, false), List.of(DorsaTixUtil.isNull(null),
                DorsaTixUtil.isNull(new EmptyVariable()), DorsaTixUtil.isNull(new NodeVariable("")),
                DorsaTixUtil.isNullOrEmpty(new NodeVariable("")), DorsaTixUtil.isNullOrEmpty(new NodeVariable("x"))));
        // Dots walk map keys, and [1] picks the second list element, counting from zero.
        assertEquals("second", DorsaTixUtil.getWrappedObjFromContext(context, "entity.field.objects[1]"));
        // The overload that takes the scraper gives null when a key on the path, here other, is
        // absent.
        assertNull(DorsaTixUtil.getWrappedObjFromContext(scraper, "entity.other.objects[0]"));

        // The row has two columns but only one value, so the name column must come out as null in
        // the map.
        DbRowVariable row = new DbRowVariable(new DbColumnDescription[]{new DbColumnDescription("id", 4),
                new DbColumnDescription("name", 12)}, new Object[]{1});
        Map<String, Object> rowMap = new HashMap<>();
        rowMap.put("id", 1);
        rowMap.put("name", null);
        assertEquals(rowMap, DorsaTixUtil.dbrowConvert(row));
        // List items are converted one by one: the string stays as it is and the row becomes the
        // same map.
        assertEquals(List.of("a", rowMap), DorsaTixUtil.variableConvertToObject(new ListVariable(List.of("a", row))));
        // No port variable was added, yet the proxy reports port 80 next to the host prox.
        ProxyInfo proxy = DorsaTixUtil.getProxyInfo(scraper);
        assertEquals("prox:80", proxy.getHost() + ":" + proxy.getPort());
    }

    @Test
    void scrapersFromEverySource(@TempDir Path dir) throws Exception {
        // The file backs the file path, URL and stream sources, so all of them carry the same text
        // as CONFIG.
        Path file = Files.writeString(dir.resolve("config.xml"), CONFIG);
        ScriptEngineConfiguration engineConfiguration = new ScriptEngineConfiguration();
        engineConfiguration.getVariables().put("who", "!");
        List<ScraperConfiguration> configurations = List.of(
                DorsaTixUtil.createScraperConfigurationFromContent(CONFIG),
                DorsaTixUtil.createScraperConfigurationFromResource("facade-config.xml"),
                DorsaTixUtil.createScraperConfigurationFromFile(file.toString()),
                DorsaTixUtil.createScraperConfigurationFromUrl(file.toUri().toString()),
                DorsaTixUtil.createScraperConfigurationFromStream(new ByteArrayInputStream(Files.readAllBytes(file))),
                DorsaTixUtil.createScraperConfigurationFromSource(new InputSource(new StringReader(CONFIG))));
        for (ScraperConfiguration configuration : configurations) {
            assertMade("made", DorsaTixUtil.createScraper(configuration));
        }
        assertMade("made", DorsaTixUtil.createScraperFromContent(CONFIG));
        assertMade("made", DorsaTixUtil.createScraperFromResource("facade-config.xml"));
        // The script becomes made + who: made resolves from the last map and who from the engine
        // configuration, giving made!.
        assertMade("made!", DorsaTixUtil.createScraper(DorsaTixUtil.createPoolableScraperConfiguration(null,
                new InputSource(new StringReader(CONFIG.replace("'made'", "made + who"))), engineConfiguration, Map.of("made", "made"))));
        BeanShellScriptEngine shared = new BeanShellScriptEngine(null);
        // Handing in an existing engine makes the scraper use that very instance; a null engine
        // configuration and a null variable map are accepted.
        assertSame(shared, DorsaTixUtil.createScraper(DorsaTixUtil.createPoolableScraperConfiguration(shared,
                new InputSource(new StringReader(CONFIG)), null, null)).getScriptEngine());
    }

    private static void assertMade(String expected, Scraper scraper) {
        scraper.execute();
        assertEquals(expected, scraper.getContext().getVar("x").toString());
    }
}
