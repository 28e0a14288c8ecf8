/*
 * Runs scraper configurations through TestRuns with the secrets-vault plugins and their older
 * secure-store names, against one in-memory secure store service that is registered before any
 * test runs. The lifecycle helper builds one configuration that puts, reads, updates, resets and
 * deletes an alias, and reads the value after each get through the secureEntryMap variable.
 * assertLifecycle then checks every step of that run. The last two tests call the local and the
 * store-backed providers directly.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bot.execution.api.v1.service.CachedWebServiceFactory;
import com.dorsadex.bot.service.ISecureStoreService;
import com.dorsadex.bot.service.SecureEntryDTO;
import com.zallero.crowdcontrol.dorsatix.TestRuns;
import com.zallero.crowdcontrol.dorsatix.plugin.security.provider.LocalSecureProvider;
import com.zallero.crowdcontrol.dorsatix.plugin.security.provider.SecureStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.dorsatix.runtime.ScraperContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.InMemorySecureStoreService;

class SecretsVaultPluginsTest {

    @BeforeAll
    static void configureVault() {
        // The factory is static, so every test in the class shares this one store; that is why the
        // two lifecycle tests use different aliases ("shop" and "old-shop").
        CachedWebServiceFactory.configureSecureStoreService(new InMemorySecureStoreService());
    }

    /** put, get, update, get, reset, get, delete of one alias with the given plugin name prefix. */
    private static ScraperContext lifecycle(String prefix, String alias) {
        String get = "<" + prefix + "-get alias=\"" + alias + "\"/>";
        // String(...) turns a null value into the text "null", which is what the third read gives
        // after reset.
        String value = "<script>String(secureEntryMap.getWrappedObject().get('" + alias + "').getValue())</script>";
        return TestRuns.run("<var-def name=\"put\"><" + prefix + "-put alias=\"" + alias + "\" key=\"user\" value=\"v1\"/></var-def>"
                + get + "<var-def name=\"first\">" + value + "</var-def>"
                + "<var-def name=\"update\"><" + prefix + "-update alias=\"" + alias + "\" key=\"user\" value=\"v2\"/></var-def>"
                + get + "<var-def name=\"second\">" + value + "</var-def>"
                + "<var-def name=\"reset\"><" + prefix + "-reset alias=\"" + alias + "\"/></var-def>"
                + get + "<var-def name=\"third\">" + value + "</var-def>"
                + "<var-def name=\"delete\"><" + prefix + "-delete alias=\"" + alias + "\"/></var-def>").getContext();
    }

    private static void assertLifecycle(ScraperContext context, String alias) {
        for (String change : List.of("put", "update", "reset", "delete")) {
            // Each change wraps Boolean true; passing the operation name as the message shows
            // which step failed.
            assertEquals(true, context.getVar(change).getWrappedObject(), change);
        }
        assertEquals(List.of("v1", "v2", "null"), List.of(context.getVar("first").toString(),
                context.getVar("second").toString(), context.getVar("third").toString()));
        // secureEntryMap still holds what the last get put there, the entry read after reset,
        // whose key stays "user".
        Map<?, ?> entries = (Map<?, ?>) context.getVar("secureEntryMap").getWrappedObject();
        // The map holds the web DTO type, not the service SecureEntryDTO imported above, hence the
        // full name.
        assertEquals("user", ((com.zallero.crowdcontrol.dorsatix.web.dto.SecureEntryDTO) entries.get(alias)).getKey());
        // after delete the alias is unknown, and getting it fails
        assertThrows(NoSuchElementException.class, () -> TestRuns.run("<secrets-vault-get alias=\"" + alias + "\"/>"));
    }

    @Test
    void vaultPluginsPutGetUpdateResetDelete() {
        assertLifecycle(lifecycle("secrets-vault", "shop"), "shop");
    }

    @Test
    void secureStoreNamesDoTheSameAndLogTheDeprecation() {
        // System.err is swapped for a buffer so the deprecation lines can be read back; finally
        // restores it even when the run throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        ScraperContext context;
        try {
            context = lifecycle("secure-store", "old-shop");
        } finally {
            System.setErr(err);
        }
        assertLifecycle(context, "old-shop");
        // Each of the five old names has to log its own deprecation line.
        for (String op : List.of("put", "get", "update", "reset", "delete")) {
            assertTrue(log.toString().contains("Plugin 'secure-store-" + op + "' is deprecated"), op);
        }
    }

    @Test
    void providersGiveTheEntryOfAnAlias() {
        SecureEntryDTO entry = new SecureEntryDTO("a", "user", "secret", new Date());
        SecureEntryDTO local = new LocalSecureProvider(Map.of("a", entry)).getUserSecureEntry(Map.of("alias", "a"));
        assertEquals(List.of("a", "user", "secret"), List.of(local.getAlias(), local.getKey(), local.getValue()));
        // An unknown alias gives null from the local provider rather than an exception.
        assertNull(new LocalSecureProvider(Map.of()).getUserSecureEntry(Map.of("alias", "nobody")));

        ISecureStoreService vault = new InMemorySecureStoreService();
        vault.saveEntry("a", "user", "secret");
        assertEquals("secret", new SecureStoreProvider(vault).getUserSecureEntry(Map.of("alias", "a")).getValue());
    }

    @Test
    void providersFailOnAMissingAlias() {
        // A map with no alias key fails in the local provider with this exact message; the store
        // provider only promises a RuntimeException for an empty alias.
        IllegalArgumentException local = assertThrows(IllegalArgumentException.class,
                () -> new LocalSecureProvider(Map.of()).getUserSecureEntry(Map.of()));
        assertEquals("Alias parameter is required.", local.getMessage());
        RuntimeException store = assertThrows(RuntimeException.class,
                () -> new SecureStoreProvider(new InMemorySecureStoreService()).getUserSecureEntry(Map.of("alias", "")));
        assertTrue(store.getMessage().contains("Not all required params passed"));
    }
}
