/*
 * Polls an automation service for the evaluation status of an experiment group and returns the
 * HTTP status and body as a JSON node variable. Before polling, it deletes PREPARING rows from the
 * WFML_Job_Data table that match the run's automation tags, its model version and its original
 * campaign. This cleanup runs even when the service URL is not configured. Missing database
 * properties, a missing model version, or an SQLException only log a message. With no URL, the
 * result is status "0" and body "none"; any exception during the request gives status 502.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.automation;

import com.zallero.crowdcontrol.dorsatix.RunDto;
import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.plugin.DeprecatedMachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.PluginExecutionLoggable;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.AbstractDataStorePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.DataStoreConnectionPlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.dto.AutomationInfoDto;
import com.zallero.crowdcontrol.dorsatix.plugin.datastore.service.IRemoteDataStoreService;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.dorsadex.utils.datastore.DataStoreUtils;
import com.dorsadex.utils.gson.GsonUtils;
import com.dorsadex.utils.security.DatabaseProperties;

import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

@Deprecated
@DeprecatedMachinePlugin(GetEvalResultPlugin.PLUGIN_NAME)
public class GetEvalResultPlugin extends DorsaTixPlugin implements PluginExecutionLoggable {
    private static final Logger logger = LoggerFactory.getLogger(GetEvalResultPlugin.class);

    public static final String PLUGIN_NAME = "automation-get-eval-result";
    public static final String EXPERIMENT_GROUP_ID_ATTRIBUTE = "egid";
    private static final String CHECK_EVAL_PATH = "evalStatus?egid=";
    private static final String WFML_JOB_DATA_TABLE = "WFML_Job_Data";

    /**
     * A new connection plugin is created by default; the second constructor replaces it.
     */
    private DataStoreConnectionPlugin dataStoreConnectionPlugin = new DataStoreConnectionPlugin();

    public GetEvalResultPlugin() {
    }

    public GetEvalResultPlugin(DataStoreConnectionPlugin dataStoreConnectionPlugin) {
        this.dataStoreConnectionPlugin = dataStoreConnectionPlugin;
    }

    public String[] getValidAttributes() {
        return new String[]{EXPERIMENT_GROUP_ID_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{EXPERIMENT_GROUP_ID_ATTRIBUTE};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        Instant start = Instant.now();
        // Cleanup runs first and outside the request's try block, so an exception from it other
        // than SQLException leaves executePlugin before any request is sent.
        removeTrashRecordsInMLTable(scraper);
        String checkEvalResponse = "none";
        int httpState = 0;

        String automationUrl = DorsaTixUtil.getPropertyValue(context, "automationAppUrl");
        if (automationUrl != null) {
            // A null egid becomes an empty string, so the URL then ends in "evalStatus?egid=".
            String checkEvalUrl = automationUrl + "/" + CHECK_EVAL_PATH + CommonUtil.nvl(evaluateAttribute(EXPERIMENT_GROUP_ID_ATTRIBUTE, scraper), "");
            // Created before the try block so that the finally block can always release it.
            GetMethod getMethod = new GetMethod(checkEvalUrl);

            try {
                getMethod.addRequestHeader("X-BP-Instance-UUID", AutomationPluginUtil.getBpInstanceUuid(context));
                getMethod.addRequestHeader("X-Tenant-Id", AutomationPluginUtil.getTenantId(context));

                HttpClient client = AutomationPluginUtil.getHttpClient();
                httpState = client.executeMethod(getMethod);
                checkEvalResponse = getMethod.getResponseBodyAsString();
                logger.info("Check eval status code: {} response: {}", httpState, checkEvalResponse);
            } catch (Exception e) {
                // Any failure of the request is reported as 502, with the exception text as the
                // body.
                logger.error("Error during check eval status request", e);
                checkEvalResponse = e.toString();
                httpState = HttpStatus.SC_BAD_GATEWAY;
            } finally {
                getMethod.releaseConnection();
            }
        }

        Map<String, String> result = new HashMap<>();
        result.put("responseStatus", String.valueOf(httpState));
        result.put("responseBody", checkEvalResponse);

        final Variable evalResult = new NodeVariable(GsonUtils.GSON.toJson(result));

        logPluginSuccessExecution(context, start);
        return evalResult;
    }

    /**
     * This method removes records in PREPARING status from WFML_Job_Data table
     * for the current automation tags, model version and original campaign.
     *
     * @param scraper the scraper
     */
    private void removeTrashRecordsInMLTable(Scraper scraper) {
        // Null properties mean no data store is configured, so no rows are deleted.
        DatabaseProperties databaseProperties = dataStoreConnectionPlugin.getDataStoreProperties(scraper);
        if (databaseProperties != null) {
            IRemoteDataStoreService remoteDataStoreService = AbstractDataStorePlugin.getRemoteDataStoreService(databaseProperties, scraper);
            try {
                String modelVersion;
                // "_sys_model_version" takes precedence: if both keys are set, only its value is
                // used, and "model_version" is the fallback.
                if (scraper.getContext().get("_sys_model_version") != null) {
                    modelVersion = scraper.getContext().get("_sys_model_version").toString();
                    cleanJobs(scraper, remoteDataStoreService, modelVersion);
                } else if (scraper.getContext().get("model_version") != null) {
                    modelVersion = scraper.getContext().get("model_version").toString();
                    cleanJobs(scraper, remoteDataStoreService, modelVersion);
                } else {
                    // Without a model version, nothing is deleted and the plugin still goes on to
                    // poll.
                    logger.warn("Model version not found for experiment group {}", CommonUtil.nvl(evaluateAttribute(EXPERIMENT_GROUP_ID_ATTRIBUTE, scraper), ""));
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            logger.error("Database properties is empty for current context");
        }
    }

    private void cleanJobs(Scraper scraper, IRemoteDataStoreService remoteDataStoreService, String modelVersion) throws SQLException {
        // Assumes the context holds "item" as a NodeVariable wrapping a DorsaTixTaskItem;
        // otherwise the cast fails with an exception that is not caught here.
        RunDto run = ((DorsaTixTaskItem) ((NodeVariable) scraper.getContext().get("item")).getWrappedObject()).getRun();
        // The context must hold "_sys_automation_tags"; its string form is matched exactly against
        // the tags column.
        String tags = scraper.getContext().get("_sys_automation_tags").toString();
        AutomationInfoDto automationInfo = run.getAutomationInfo();
        // Without automation info on the run, no delete is issued and only a debug message is
        // logged.
        if (automationInfo != null) {
            String originalCampaignUuid = automationInfo.getOriginalCampaignUuid();
            // The table name is quoted according to the store's quoting strategy, and each value
            // is escaped before being placed in quotes. For example, tags o'x become 'o''x'. A
            // null original campaign uuid is rendered by String.format as 'null'.
            boolean result = remoteDataStoreService.executeQuery(String.format("DELETE FROM %s WHERE status='PREPARING' AND tags='%s' " +
                    "AND modelversion='%s' AND originalcampaignuuid='%s'", DataStoreUtils.getDataStoreTableName(WFML_JOB_DATA_TABLE, remoteDataStoreService.getQuotingStrategy()),
                    escapeSqlLiteral(tags), escapeSqlLiteral(modelVersion), escapeSqlLiteral(originalCampaignUuid)));

            // Either outcome is logged only at debug level, so a false result does not change what
            // executePlugin returns.
            if (result) {
                logger.debug("Records(for backward compatibility) with tags='{}' AND modelversion='{}' AND originalcampaignuuid='{}' was removed",
                        tags, modelVersion, originalCampaignUuid);
            } else {
                logger.debug("Removing records(for backward compatibility) with tags='{}' AND modelversion='{}' AND originalcampaignuuid='{}' was failed",
                        tags, modelVersion, originalCampaignUuid);
            }
        } else {
            logger.debug("Automation settings is not setup correctly for model {} and version {} for run '{}'", tags, modelVersion, run.getUuid());
        }
    }

    // Doubles single quotes so the value stays inside a quoted SQL string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
