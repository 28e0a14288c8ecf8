// Stand-in for the maker's bot result library (com.dorsadex.spa.bot.bep): the result of a bot
// task, its records and the flags set while building it.
package com.dorsadex.spa.bot.bep.output.v1;

import java.util.List;
import java.util.Map;

/** The records of a bot task (column name to value, in column order) and how to deliver them. */
public class BotTaskResultData {

    private final List<Map<String, String>> records;
    private final SnapshotData snapshot;
    private final boolean includeOriginalData;
    private final boolean sendResultToExternalConnector;
    private final boolean splitResults;

    public BotTaskResultData(List<Map<String, String>> records, SnapshotData snapshot, boolean includeOriginalData,
                             boolean sendResultToExternalConnector, boolean splitResults) {
        this.records = records;
        this.snapshot = snapshot;
        this.includeOriginalData = includeOriginalData;
        this.sendResultToExternalConnector = sendResultToExternalConnector;
        this.splitResults = splitResults;
    }

    @Override
    public String toString() {
        return "BotTaskResultData{records=" + records + ", snapshot=" + snapshot + ", includeOriginalData=" + includeOriginalData
                + ", sendResultToExternalConnector=" + sendResultToExternalConnector + ", splitResults=" + splitResults + "}";
    }
}
