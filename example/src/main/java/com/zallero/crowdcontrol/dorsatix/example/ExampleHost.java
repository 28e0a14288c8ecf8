/*
 * Runs one configuration the way a host would. It reads the host properties file and builds a
 * Spring context whose property beans see those properties. It registers the plugin classes found
 * on the classpath, then builds a scraper from the XML file and puts values from the beans and the
 * raw properties into its context. Only after that does it execute the scraper and print every
 * resulting variable. handIn must run between creating the scraper and calling execute, so that
 * the configuration finds its variables in place when it runs.
 */
package com.zallero.crowdcontrol.dorsatix.example;

import com.dorsadex.bot.execution.api.v1.service.CachedWebServiceFactory;
import com.dorsadex.bot.execution.api.v1.utils.DorsaTixUtil;
import com.dorsadex.machine.properties.LocalDorsaTixTaskExecutorProperty;
import com.dorsadex.task.execution.configuration.ControlTowerProperties;
import com.dorsadex.task.execution.configuration.ExecutionDataStoreProperties;
import com.dorsadex.task.execution.configuration.OcrProperties;
import com.dorsadex.task.execution.configuration.RpaProperties;
import com.dorsadex.task.execution.configuration.S3Properties;
import com.dorsadex.utils.security.DatabaseProperties;
import com.dorsadex.util.jwt.JwtService;
import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.dorsatix.RunDto;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.AbstractDataStorePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.audit.DataStoreAuditContext;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AutomationInfoDto;
import com.zallero.crowdcontrol.dorsatix.plugin.s3.S3Plugin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.dorsatix.definition.DefinitionResolver;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.processors.ObjectPoolProcessor;
import org.dorsatix.runtime.variables.Variable;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.type.filter.AssignableTypeFilter;
import standin.InMemorySecureStoreService;

/**
 * The example host: does the host's part for one configuration. Usage: ExampleHost
 * CONFIG.xml HOST.properties. It loads the property beans from the properties file, registers
 * every plugin of the project, hands in what a host hands in, runs the configuration and prints
 * each context variable.
 */
public final class ExampleHost {

    /** Properties "context.NAME=value" become context variables NAME. */
    private static final String CONTEXT_PREFIX = "context.";
    /**
     * Base packages that registerPlugins scans. A plugin class outside both packages is never
     * registered.
     */
    private static final String[] PLUGIN_PACKAGES = {"com.zallero.crowdcontrol.dorsatix", "com.dorsadex"};

    private ExampleHost() {
    }

    public static void main(String[] args) throws IOException {
        // Exactly two arguments are needed: the configuration path first and the properties path
        // second. Any other count prints the usage line and exits with status 2.
        if (args.length != 2) {
            System.err.println("Usage: ExampleHost CONFIG.xml HOST.properties");
            System.exit(2);
        }
        Properties properties = new Properties();
        // Properties.load on a stream reads the file as ISO-8859-1. A missing file ends main with
        // the FileNotFoundException.
        try (InputStream in = new FileInputStream(args[1])) {
            properties.load(in);
        }
        // Try-with-resources keeps the Spring context open until every variable is printed, then
        // closes it.
        try (AnnotationConfigApplicationContext spring = loadPropertyBeans(properties)) {
            registerPlugins();
            Scraper scraper = DorsaTixUtil.createScraper(DorsaTixUtil.createScraperConfigurationFromFile(args[0]));
            handIn(scraper, spring, properties);
            scraper.execute();
            // Each variable is printed through its own toString, in whatever order the context's
            // map yields.
            for (Map.Entry<String, Variable> entry : scraper.getContext().getVariables().entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
            }
        }
    }

    /**
     * The caller owns the returned context and must close it. The host source is added first, so
     * its values win over any other property source in the environment, such as system properties
     * or environment variables. refresh creates the six registered classes.
     */
    public static AnnotationConfigApplicationContext loadPropertyBeans(Properties properties) {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("host", properties));
        spring.register(ControlTowerProperties.class, OcrProperties.class, RpaProperties.class,
                ExecutionDataStoreProperties.class, LocalDorsaTixTaskExecutorProperty.class, S3Properties.class);
        spring.refresh();
        return spring;
    }

    /** Registers every concrete plugin class of the project's packages with the engine. */
    @SuppressWarnings("unchecked")
    public static void registerPlugins() {
        // Passing false drops Spring's default component filters, so the include filter alone
        // decides. Any class assignable to DorsaTixPlugin is accepted, whatever its annotations.
        // The scanner still skips abstract classes such as AbstractConverterPlugin.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(DorsaTixPlugin.class));
        for (String pluginPackage : PLUGIN_PACKAGES) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pluginPackage)) {
                try {
                    // The unchecked cast holds because the filter admits only subtypes of
                    // DorsaTixPlugin. A class the scanner found but cannot load is rethrown as
                    // IllegalStateException, which stops main before the scraper is built.
                    DefinitionResolver.registerPlugin((Class<? extends DorsaTixPlugin>) Class.forName(candidate.getBeanClassName()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Puts into the scraper's context what the host hands in. */
    public static void handIn(Scraper scraper, AnnotationConfigApplicationContext spring, Properties properties) {
        ControlTowerProperties controlTower = spring.getBean(ControlTowerProperties.class);
        // These key names come from the project's own DorsaTixUtil. It is written out in full
        // because the imported DorsaTixUtil is a different class with the same simple name.
        scraper.addVariableToContext(com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.INTERNAL_APPLICATION_HOST,
                controlTower.getInternalApplicationHost());
        scraper.addVariableToContext(com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.INTERNAL_APPLICATION_CONTEXT_PATH,
                controlTower.getInternalApplicationContextPath());
        scraper.addVariableToContext(com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.DORSADEX_ACCESS_KEY,
                controlTower.getDorsadexAccessKey());
        scraper.addVariableToContext(com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil.DORSADEX_SECRET_KEY,
                controlTower.getDorsadexSecretKey());
        S3Properties s3 = spring.getBean(S3Properties.class);
        // The S3 endpoint, default keys, signer type and per-bucket key map go in under the key
        // names that S3Plugin defines.
        scraper.addVariableToContext(S3Plugin.S3_ENDPOINT_URL, s3.getS3EndpointUrl());
        scraper.addVariableToContext(S3Plugin.S3_ACCESS_KEY, s3.getS3AccessKey());
        scraper.addVariableToContext(S3Plugin.S3_SECRET_KEY, s3.getS3SecretKey());
        scraper.addVariableToContext(S3Plugin.S3_SIGNER_TYPE, s3.getS3SignerType());
        scraper.addVariableToContext(S3Plugin.S3_KEY_MAP, s3.getS3KeyMap());
        // The in-memory secure store is handed to CachedWebServiceFactory rather than put into the
        // scraper context.
        CachedWebServiceFactory.configureSecureStoreService(new InMemorySecureStoreService());

        OcrProperties ocr = spring.getBean(OcrProperties.class);
        scraper.addVariableToContext("ocrApiUrl", ocr.getApiBaseUrl());
        scraper.addVariableToContext("ocrPoolingInterval", ocr.getCompletionPollingIntervalSeconds());
        scraper.addVariableToContext("ocrTimeoutInterval", ocr.getCompletionPollingTimeoutSeconds());
        // jwt.secret is read straight from the properties file rather than from a property bean.
        // If it is absent, JwtService receives null.
        scraper.addVariableToContext("jwtService", new JwtService(properties.getProperty("jwt.secret")));
        scraper.addVariableToContext("jwtTokenReusePeriod", ocr.getTokenReusePeriodMinutes());

        RunDto run = new RunDto();
        // Each missing item.*.id property defaults to "1". For example, with no item.run.id the
        // run gets id 1L. A value that is not a number makes Long.valueOf throw
        // NumberFormatException.
        run.setRunId(Long.valueOf(properties.getProperty("item.run.id", "1")));
        run.setSnapshotParams(properties.getProperty("item.run.snapshot-params"));
        run.setUuid(properties.getProperty("item.run.uuid"));
        AutomationInfoDto automationInfo = new AutomationInfoDto();
        automationInfo.setOriginalCampaignUuid(properties.getProperty("item.run.original-campaign-uuid"));
        run.setAutomationInfo(automationInfo);
        HitSubmissionDataItemDto submission = new HitSubmissionDataItemDto();
        submission.setId(Long.valueOf(properties.getProperty("item.submission.id", "1")));
        submission.setAwsHitId(Long.valueOf(properties.getProperty("item.submission.hit-id", "1")));
        DorsaTixTaskItem item = new DorsaTixTaskItem();
        item.setRun(run);
        item.setSubmission(submission);
        // The same submission object goes in twice: inside "item" and as
        // "hit_submission_data_item". Changes made through either name are visible through the
        // other.
        scraper.addVariableToContext("item", item);
        scraper.addVariableToContext("hit_submission_data_item", submission);

        LocalDorsaTixTaskExecutorProperty executor = spring.getBean(LocalDorsaTixTaskExecutorProperty.class);
        scraper.addVariableToContext(ObjectPoolProcessor.POOL_POLLING_INTERVAL, executor.getSleepBetweenChecksInMillis());
        scraper.addVariableToContext(ObjectPoolProcessor.POOL_WAIT_TIMEOUT, executor.getDefaultWaitTimeoutInSeconds());
        boolean audit = executor.isDataStoreAuditEnabled();
        scraper.addVariableToContext(DataStoreAuditContext.DATA_STORE_AUDIT_ENABLED, audit);
        Map<String, String> dataStore = spring.getBean(ExecutionDataStoreProperties.class).getConnectionProperties();
        // The data store is configured only when a url is present. Without one, neither
        // dataStoreProperties nor the audit table is set up, even when audit is enabled.
        if (dataStore.get("url") != null) {
            DatabaseProperties dataStoreProperties = new DatabaseProperties(dataStore.get("username"), dataStore.get("password"), dataStore.get("url"));
            scraper.addVariableToContext("dataStoreProperties", dataStoreProperties);
            if (audit) {
                applyDataStoreAuditDdl(dataStoreProperties);
            }
        }

        // Pass-through variables are added last, and their values are always strings. For example,
        // context.label=x becomes variable label with value "x".
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(CONTEXT_PREFIX)) {
                scraper.addVariableToContext(name.substring(CONTEXT_PREFIX.length()), properties.getProperty(name));
            }
        }
    }

    /** Creates the data store audit table that the data store plugins write when audit is on. */
    public static void applyDataStoreAuditDdl(DatabaseProperties dataStoreProperties) {
        // The script is read from the classpath root, decoded as UTF-8 and sent as a single
        // executeQuery call. An IOException or SQLException becomes an IllegalStateException,
        // which makes handIn fail before the scraper runs.
        try (InputStream in = DataStoreAuditContext.class.getResourceAsStream("/datastore/data_store_audit.sql")) {
            AbstractDataStorePlugin.getRemoteDataStoreService(dataStoreProperties, null)
                    .executeQuery(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("Can't create the data store audit table", e);
        }
    }
}
