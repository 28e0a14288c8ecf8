/*
 * Drives several helper utilities through their public calls: date helpers from an engine script,
 * IBAN checks, a JDBC null helper on in-memory H2, the URL validator against a local HTTP server,
 * the API package filters, Spring property beans loaded from the example host file, and the cached
 * secure store service. The date test changes the JVM-wide default locale and restores it
 * afterwards.
 */
package com.dorsadex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsadex.bot.execution.api.provided.util.ApiPackageUtil;
import com.dorsadex.bot.execution.api.v1.service.CachedWebServiceFactory;
import com.dorsadex.bot.execution.api.v1.utils.DorsaTixUtil;
import com.dorsadex.bot.service.ISecureStoreService;
import com.dorsadex.machine.properties.LocalDorsaTixTaskExecutorProperty;
import com.dorsadex.task.execution.configuration.ControlTowerProperties;
import com.dorsadex.task.execution.configuration.ExecutionDataStoreProperties;
import com.dorsadex.task.execution.configuration.OcrProperties;
import com.dorsadex.task.execution.configuration.RpaProperties;
import com.dorsadex.utils.checkdigit.IBANInvalidException;
import com.dorsadex.utils.checkdigit.IBANValidationUtil;
import com.dorsadex.utils.database.RowMapperUtils;
import com.dorsadex.utils.validator.ValidatorFactory;
import com.dorsadex.utils.validator.web.UrlValidationResult;
import com.sun.net.httpserver.HttpServer;
import com.zallero.crowdcontrol.dorsatix.TestRuns;
import com.zallero.crowdcontrol.dorsatix.example.ExampleHost;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.dorsatix.runtime.Scraper;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import standin.InMemorySecureStoreService;

class HelperApisTest {

    @Test
    void dateTimeUtilsFromAScript() {
        // The default locale is shared by the whole JVM, so it is saved here and restored in
        // finally for the tests that follow.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // "March" then parses only through the US retry
        try {
            // Traced: 2020-01-05 becomes 05.01.2020; 3/7/49 with M/d/yy becomes 2049-03-07; March
            // 5, 99 becomes 1999-03-05; 7200000 ms is two hours, giving Hours and 2; 90000 in
            // Minutes gives 0; Europe/Berlin and GMT+5:30 pass while GMT+15 and Mars/Base fail;
            // one day added to 2020-01-05, less one second, ends at 23:59:59; and 90061 s is 90000
            // s plus 61 s, so 25:01:01 with hours past 24 kept.
            assertEquals("05.01.2020 2049-03-07 1999-03-05 Hours 2 0 true true false false 2020-01-05 23:59:59 25:01:01",
                    TestRuns.result("${var D = Packages.com.dorsadex.utils.ct.date.DateTimeUtils, L = java.lang.Long;"
                    + "[D.reformatDate('2020-01-05', 'dd.MM.yyyy'), D.reformatDate('3/7/49', ['M/d/yy'], 'yyyy-MM-dd'),"
                    + " D.reformatDate('March 5, 99', 'yyyy-MM-dd'), D.figureOutMeasure(new L(7200000)),"
                    + " D.convertTimeToMeasuredTime(new L(7200000), D.figureOutMeasure(new L(7200000))),"
                    + " D.convertTimeToMeasuredTime(new L(90000), Packages.com.dorsadex.utils.ct.date.TimeMeasureEnum.Minutes),"
                    + " D.isValidTimeZone('Europe/Berlin'), D.isValidTimeZone('GMT+5:30'), D.isValidTimeZone('GMT+15'),"
                    + " D.isValidTimeZone('Mars/Base'), new java.text.SimpleDateFormat('yyyy-MM-dd HH:mm:ss')"
                    + ".format(D.addDaysWithoutOneSecond(D.parseDate('2020-01-05', null), 1)),"
                    + " D.convertSecondsToTaskDuration(90061)].join(' ')}").toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void ibanValidation() throws Exception {
        // A valid IBAN returns without throwing, and that is the whole check.
        IBANValidationUtil.validate("DE89370400440532013000");
        // Each case pairs an input with a fragment that its reason must contain.
        String[][] cases = {{"DE00370400440532013000", "invalid check digit"},
                {"XX46370400440532013000", "Unknown country code"}, {"not an iban", "upper case letters"}};
        for (String[] c : cases) {
            IBANInvalidException e = assertThrows(IBANInvalidException.class, () -> IBANValidationUtil.validate(c[0]));
            assertTrue(e.getMessage().startsWith("IBAN " + c[0] + " is invalid. Reason: ") && e.getMessage().contains(c[1]),
                    e.getMessage());
        }
    }

    @Test
    void setNullIfNullOnAnH2ResultSet() throws Exception {
        // A private in-memory H2 database that lives while this connection is open.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:rowmapper")) {
            connection.createStatement().execute("CREATE TABLE t(id INT, amount INT)");
            connection.createStatement().execute("INSERT INTO t VALUES (1, 5), (2, NULL)");
            ResultSet rs = connection.createStatement().executeQuery("SELECT amount FROM t ORDER BY id");
            AtomicReference<Integer> amount = new AtomicReference<>();
            // Rows are read in id order, so the amounts arrive as 5 and then NULL.
            for (Integer expected : new Integer[]{5, null}) {
                rs.next();
                // JDBC getInt gives 0 for SQL NULL, so the second row first reads 0; setNullIfNull
                // must then call the setter with null, while the first row keeps 5.
                amount.set(rs.getInt(1));
                RowMapperUtils.setNullIfNull(rs, amount::set);
                assertEquals(expected, amount.get());
            }
        }
    }

    @Test
    void urlValidatorAgainstALocalServer() throws Exception {
        // Port 0 picks a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> { // other paths: the server's own 404 page
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Up to three attempts are allowed; the first one succeeds, so one is counted, and the
            // stored content ends with a newline the server did not send.
            UrlValidationResult ok = ValidatorFactory.getUrlValidator(3).validateWithResult(base + "/page");
            assertTrue(ok.isValid());
            assertEquals(1, ok.getAttemptsCount());
            assertEquals("hello\n", ok.getLastResponse().getContent());

            // A 404 never validates, so both allowed attempts are used and the code from the last
            // one is kept.
            UrlValidationResult notFound = ValidatorFactory.getUrlValidator(2).validateWithResult(base + "/gone");
            assertFalse(notFound.isValid());
            assertEquals(2, notFound.getAttemptsCount());
            assertEquals(404, notFound.getLastResponse().getCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void apiPackageChecks() {
        // The expected flags pair in order with the calls: for example, java/lang/String.class
        // counts as a JDK system resource but java/util/List.class does not, and
        // com.dorsadex.dorsatix.plugin.automlX is accepted while com.dorsadex.spa.Secret is not.
        assertEquals(List.of(true, false, true, false, true, true, false, true, false, true, false), List.of(
                ApiPackageUtil.isPassedClassFromJdk("javax.swing.JFrame"), ApiPackageUtil.isPassedClassFromJdk(null),
                ApiPackageUtil.isJdkSystemResource("java/lang/String.class"),
                ApiPackageUtil.isJdkSystemResource("java/util/List.class"),
                ApiPackageUtil.isPassedClassInApiList("com.dorsadex.utils.ThreadUtils"),
                ApiPackageUtil.isPassedClassInApiList("com.dorsadex.dorsatix.plugin.automlX"),
                ApiPackageUtil.isPassedClassInApiList("com.dorsadex.spa.Secret"),
                ApiPackageUtil.isPassedClassInApiList("groovyx.net.Http"),
                ApiPackageUtil.isPassedClassInApiList("org.apache.Other"),
                ApiPackageUtil.isPassedResourceInApiList("META-INF/services/java.sql.Driver"),
                ApiPackageUtil.isPassedResourceInApiList("META-INF/services/java.sql.DriverX")));
    }

    @Test
    void propertyBeansLoadInTheExampleHostAndReachTheContext() throws Exception {
        Properties properties = new Properties();
        // The path is relative to the working directory the tests run in.
        try (InputStream in = new FileInputStream("example/host.properties")) {
            properties.load(in);
        }
        try (AnnotationConfigApplicationContext spring = ExampleHost.loadPropertyBeans(properties)) {
            // Expected from the example host file: no application host and no relay port, 30
            // seconds of OCR polling, datastore user sa, a 30000 socket timeout, and neither a
            // distributed pool nor a distributed cache.
            assertNull(spring.getBean(ControlTowerProperties.class).getApplicationHost());
            assertEquals(30, spring.getBean(OcrProperties.class).getCompletionPollingTimeoutSeconds());
            assertNull(spring.getBean(RpaProperties.class).getBotRelayPort());
            assertEquals("sa", spring.getBean(ExecutionDataStoreProperties.class).getConnectionProperties().get("username"));
            LocalDorsaTixTaskExecutorProperty executor = spring.getBean(LocalDorsaTixTaskExecutorProperty.class);
            assertEquals(30000, executor.getSocketTimeout());
            assertFalse(executor.isPoolPluginDistributed() || executor.isCachePluginDistributed());
            Scraper scraper = DorsaTixUtil.createScraperFromContent("<config/>");
            // handIn moves the settings into the scraper context, from which the internal
            // application host is then read.
            ExampleHost.handIn(scraper, spring, properties);
            assertEquals("http://127.0.0.1:8089", DorsaTixUtil.getInternalApplicationHost(scraper.getContext()));
        }
        // Without the active profile, and with the datastore properties given as single-quoted map
        // text, the pool plugin becomes distributed and the text parses into a one-entry map.
        properties.remove("spring.profiles.active");
        properties.setProperty("worker.ct.datastore.connection.properties", "{url:'jdbc:h2:mem:x'}");
        try (AnnotationConfigApplicationContext spring = ExampleHost.loadPropertyBeans(properties)) {
            assertTrue(spring.getBean(LocalDorsaTixTaskExecutorProperty.class).isPoolPluginDistributed());
            assertEquals(Map.of("url", "jdbc:h2:mem:x"), spring.getBean(ExecutionDataStoreProperties.class).getConnectionProperties());
        }
    }

    @Test
    void firstConfiguredSecureStoreServiceIsHandedOut() {
        CachedWebServiceFactory.configureSecureStoreService(new InMemorySecureStoreService());
        // After a service has been configured, a null argument still yields a service.
        ISecureStoreService handedOut = CachedWebServiceFactory.getOrCreateSecureStoreService(null);
        assertNotNull(handedOut);
        // A second configure call leaves the handed-out service in place, so the same instance
        // comes back.
        CachedWebServiceFactory.configureSecureStoreService(new InMemorySecureStoreService());
        assertSame(handedOut, CachedWebServiceFactory.getOrCreateSecureStoreService(null));
    }
}
