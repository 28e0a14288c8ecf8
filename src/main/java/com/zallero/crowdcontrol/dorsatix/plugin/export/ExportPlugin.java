/*
 * Collects column values that child processors produce while the export body runs and turns them
 * into a bot task result. executePlugin resets the result builder, reads the task item and several
 * legacy objects from the scraper context, and applies the snapshot and flag attributes to the
 * builder. It then runs the body, folds the stored values into records and builds the result.
 * While the body runs, child processors can call addAnswer and setSplitResults and older
 * extensions can read the deprecated getters, so those calls rely on executePlugin having done its
 * first steps on this instance. The built result goes into the scraper context as 'exportResult',
 * while the body's own result is returned.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.export;

import com.zallero.crowdcontrol.dorsatix.AwsHitAssignmentAnswerDto;
import com.zallero.crowdcontrol.dorsatix.AwsHitAssignmentDto;
import com.zallero.crowdcontrol.dorsatix.AwsHitQuestionDto;
import com.zallero.crowdcontrol.dorsatix.HitSubmissionDataItemDto;
import com.zallero.crowdcontrol.dorsatix.PreviousData;
import com.zallero.crowdcontrol.dorsatix.RunDto;
import com.zallero.crowdcontrol.dorsatix.DorsaTixTaskItem;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.dorsadex.spa.bot.bep.BotTaskResultDataBuilder;
import com.dorsadex.spa.bot.bep.output.v1.BotTaskResultData;
import com.dorsadex.spa.bot.bep.output.v1.SnapshotData;
import com.dorsadex.spa.bot.bep.output.v1.SnapshotType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.Variable;

/**
 * Web Harvest plugin for exporting tables to the result
 *
 */
public class ExportPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(ExportPlugin.class);
    private static final String ATTRIBUTE_INCLUDE_ORIGINAL_DATA = "include-original-data";
    private static final String ATTRIBUTE_COLUMN_NAME_CASE = "column-name-case";
    private static final String ATTRIBUTE_EXPORT_TYPE = "export-type";
    private static final String ATTRIBUTE_EXPORT_COLUMNS = "export-columns";
    private static final String ATTRIBUTE_SEND_TO_EXTERNAL_CONNECTOR = "send-to-external-connector";
    private static final String PLUGIN_NAME = "export";

    @Deprecated
    private static final String ATTRIBUTE_DATA_ONLY = "data-only";
    @Deprecated
    private static final String ATTRIBUTE_EXTERNAL_URL = "external-url";
    @Deprecated
    private static final String ATTRIBUTE_COST = "cost";

    /**
     * Values from addAnswer calls with isMultiple true, one list per column name in first-added
     * order; a name is never in both this map and singleColumnValues.
     */
    private final Map<String, List<String>> multiColumnValues = new LinkedHashMap<>();
    /**
     * Values from addAnswer calls with isMultiple false; a later call with the same name replaces
     * the stored value in place.
     */
    private final Map<String, String> singleColumnValues = new LinkedHashMap<>();

    /**
     * Assigned on each executePlugin call and null before the first one, so setSplitResults must
     * not run before executePlugin has started.
     */
    private BotTaskResultDataBuilder<BotTaskResultData> resultDataBuilder;

    /**
     * Legacy objects refreshed from the scraper context by each executePlugin call and exposed
     * only through the deprecated getters.
     */
    private AwsHitQuestionDto awsHitQuestion;
    private HitSubmissionDataItemDto hitSubmissionDataItem;
    private PreviousData previousData;
    private AwsHitAssignmentDto assignment;

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        // reset runs before anything for this run is added, so the snapshot, flags and records
        // below start from the builder's reset state.
        resultDataBuilder = BotTaskResultDataBuilder.getInstance();
        resultDataBuilder.reset();

        // The task item under the context key 'item' supplies the run and submission read below.
        DorsaTixTaskItem dorsaTixItem = (DorsaTixTaskItem) DorsaTixUtil.getWrappedObjFromContext(context, "item");

        // Runs before the try block, so a failure while reading the legacy objects is thrown as is
        // rather than wrapped in PluginException.
        initDeprecatedFieldsForBackwardCompatibility(context, dorsaTixItem);

        logger.debug("Executing export web harvest plugin for HSDI {}", hitSubmissionDataItem);

        try {
            RunDto run = dorsaTixItem.getRun();

            //snapshot parameters are taken from the attributes only when the run has none
            if (StringUtils.isBlank(run.getSnapshotParams())) {
                resultDataBuilder.snapshot(getSnapshotParameters(scraper));
            }

            // Defaults to false here, while getSnapshotParameters reads the same attribute with a
            // default of true.
            boolean includeOriginalData = evaluateAttributeAsBoolean(ATTRIBUTE_INCLUDE_ORIGINAL_DATA, false, scraper);
            if (includeOriginalData) {
                resultDataBuilder.includeOriginalData();
            }
            logger.debug("Aws hit question filled by original data due to include-original-data = {}", includeOriginalData);

            boolean sendResultToExternalConnector = evaluateAttributeAsBoolean(ATTRIBUTE_SEND_TO_EXTERNAL_CONNECTOR, false, scraper);
            if (sendResultToExternalConnector) {
                resultDataBuilder.sendResultToExternalConnector();
            }

            // Child processors run here, before completeMachineRunSubmission, so values they pass
            // to addAnswer end up in the records.
            Variable result = executeBody(scraper, context);

            Long hitId = dorsaTixItem.getSubmission().getAwsHitId();
            Long runId = run.getRunId();

            logger.debug("Initial aws hit question created and ready to be filled by data. Hit id = '{}', run id = '{}'", hitId, runId);
            logger.debug("Child elements was successfully executed, result is that aws hit question is filled and ready to be saved... Hit id = {}, run id = {}", hitId, runId);

            completeMachineRunSubmission();

            logger.debug("Aws hit question successfully saved, submission is completed. Hit id = {}, run id = {}", hitId, runId);

            // build comes only after the records and single columns have been added.
            BotTaskResultData resultData = resultDataBuilder.build();
            // The built data is stored in the scraper context as 'exportResult'; the method itself
            // returns the body's result.
            scraper.addVariableToContext("exportResult", resultData);

            return result;

        } catch (Exception e) {
            logger.error("Export plugin on HSDI #{}: exception occurred.", hitSubmissionDataItem.getId(), e);
            // Any failure inside the try, such as an unknown export type from
            // getSnapshotParameters, is logged with the item id and rethrown as PluginException.
            throw new PluginException(e);
        }
    }

    /**
     * Helper method for child plugins
     */
    public void addAnswer(String name, String value, boolean isMultiple) {
        // A name is kept in only one map, so switching its mode drops what the other mode stored.
        // Example: ("a","1",true) then ("a","2",true) gives a=[1,2]; a following ("a","3",false)
        // removes that list and stores a=3.
        if (isMultiple) {
            singleColumnValues.remove(name);
            multiColumnValues.computeIfAbsent(name, (ignore) -> new ArrayList<>()).add(value);
        } else {
            multiColumnValues.remove(name);
            singleColumnValues.put(name, value);
        }
    }

    @Override
    public String[] getValidAttributes() {
        return new String[]{
                ATTRIBUTE_INCLUDE_ORIGINAL_DATA,

                //deprecated
                ATTRIBUTE_EXTERNAL_URL,
                ATTRIBUTE_COST,

                ATTRIBUTE_EXPORT_TYPE,
                ATTRIBUTE_EXPORT_COLUMNS,
                ATTRIBUTE_COLUMN_NAME_CASE,

                //deprecated
                ATTRIBUTE_DATA_ONLY,
                ATTRIBUTE_SEND_TO_EXTERNAL_CONNECTOR,
        };
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{ATTRIBUTE_INCLUDE_ORIGINAL_DATA};
    }

    @Override
    public Class<?>[] getDependantProcessors() {
        return new Class[]{SingleColumnPlugin.class, MultiColumnPlugin.class};
    }

    @Deprecated
    public PreviousData getPreviousData() {
        return previousData;
    }

    @Deprecated
    public AwsHitQuestionDto getAwsHitQuestion() {
        return awsHitQuestion;
    }

    @Deprecated
    public HitSubmissionDataItemDto getHitSubmissionDataItem() {
        return hitSubmissionDataItem;
    }

    @Deprecated
    public AwsHitAssignmentDto getAssignment() {
        return assignment;
    }

    @Deprecated
    public List<AwsHitAssignmentAnswerDto> getAwsHitAssignmentAnswers() {
        // Returns a new empty list on each call; nothing is ever collected for it.
        return new ArrayList<>();
    }

    public void setSplitResults(boolean splitResults) {
        // false leaves the builder as it is, so a later false does not undo an earlier true in the
        // same run.
        if (splitResults) {
            resultDataBuilder.splitResults();
        }
    }

    /**
     * Accepts the value and ignores it, as setWasMultiplying does.
     */
    @Deprecated
    public void setIsResult(boolean result) {
    }

    @Deprecated
    public void setWasMultiplying(boolean wasMultiplying) {
    }

    @Deprecated
    public List<AnswerItemData> getMultiPlyingList() {
        return new ArrayList<>();
    }

    @Deprecated
    public Map<String, String> getRules() {
        return new HashMap<>();
    }

    private void initDeprecatedFieldsForBackwardCompatibility(ScraperContext context, DorsaTixTaskItem dorsaTixItem) {
        // Each legacy object is read from its own context key; when no assignment is present the
        // hit id passed on is null.
        this.hitSubmissionDataItem = (HitSubmissionDataItemDto) DorsaTixUtil.getWrappedObjFromContext(context, "hit_submission_data_item");
        this.previousData = (PreviousData) DorsaTixUtil.getWrappedObjFromContext(context, "prevData");
        this.assignment = (AwsHitAssignmentDto) DorsaTixUtil.getWrappedObjFromContext(context, "assignment");
        this.awsHitQuestion = createInitialAwsHitQuestion(dorsaTixItem, hitSubmissionDataItem, assignment == null ? null : assignment.getAwsHit().getId());
    }

    private AwsHitQuestionDto createInitialAwsHitQuestion(DorsaTixTaskItem dorsaTixItem, HitSubmissionDataItemDto item, Long hitId) {
        AwsHitQuestionDto dto = new AwsHitQuestionDto();
        dto.setRunId(dorsaTixItem.getRun().getRunId());
        // The question id is the submission data item's id as text, so that item must be present
        // in the context.
        dto.setQuestionId(String.valueOf(item.getId()));
        dto.setGold(false);
        dto.setHitId(hitId);
        return dto;
    }

    private void completeMachineRunSubmission() {
        // The record count is the length of the longest multi-value list, or 0 when no multi-value
        // column was added.
        int maxCollectionSize = multiColumnValues.values().stream().max(Comparator.comparingInt(List::size)).map(List::size).orElse(0);

        // Record i takes the i-th value of each list long enough to have one. Example: a=[1,2,3]
        // and b=[x] give {a=1, b=x}, {a=2} and {a=3}.
        for (int i = 0; i < maxCollectionSize; i++) {
            Map<String, String> newRecord = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> pair : multiColumnValues.entrySet()) {
                if (i < pair.getValue().size()) {
                    newRecord.put(pair.getKey(), pair.getValue().get(i));
                }
            }

            resultDataBuilder.addRecord(newRecord);
        }

        // Each single value is then passed to the builder's addColumnToAllRecords, after all
        // records have been added.
        singleColumnValues.forEach(resultDataBuilder::addColumnToAllRecords);
    }

    private SnapshotData getSnapshotParameters(Scraper scraper) {
        // A missing or empty export-type falls back to CSV; a given value is trimmed and
        // upper-cased before SnapshotType.valueOf, so " csv " matches CSV, while an unknown or
        // blank name throws IllegalArgumentException.
        String snapshotType = StringUtils.defaultIfEmpty(evaluateAttribute(ATTRIBUTE_EXPORT_TYPE, scraper), SnapshotType.CSV.name());
        // column-name-case falls back to 'keep' when missing or empty.
        String columnNameCase = StringUtils.defaultIfEmpty(evaluateAttribute(ATTRIBUTE_COLUMN_NAME_CASE, scraper), "keep");
        String exportColumns = evaluateAttribute(ATTRIBUTE_EXPORT_COLUMNS, scraper);
        // Defaults to true here, unlike the false default used in executePlugin.
        boolean includeOriginalData = evaluateAttributeAsBoolean(ATTRIBUTE_INCLUDE_ORIGINAL_DATA, true, scraper);

        return SnapshotData
                .builder()
                .type(SnapshotType.valueOf(StringUtils.upperCase(snapshotType.trim())))
                .columnNameCase(StringUtils.defaultIfEmpty(columnNameCase, "keep"))
                .exportColumns(exportColumns)
                .includeOriginalData(includeOriginalData)
                .build();
    }


    /**
     * This class is added for backward compatibility.
     * Any extension uses {@link #getMultiPlyingList()} and might access any field of this inner class.
     */
    @Deprecated
    public static class AnswerItemData {
        /**
         * Both values are fixed at construction and only read afterwards.
         */
        private final String key;
        private final String value;


        public AnswerItemData(String key, String value) {
            super();
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "AnswerItemData [key=" + key + ", value=" + value + "]";
        }
    }


}
