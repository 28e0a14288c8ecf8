// Stand-in for the maker's bot result library (com.dorsadex.spa.bot.bep): the builder that
// collects a bot task's records and flags and builds the result.
package com.dorsadex.spa.bot.bep;

import com.dorsadex.spa.bot.bep.output.v1.BotTaskResultData;
import com.dorsadex.spa.bot.bep.output.v1.SnapshotData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the records of a bot task result. One builder is shared per thread ({@link #getInstance()});
 * {@link #reset()} clears it for the next result.
 */
public class BotTaskResultDataBuilder<T> {

    private static final ThreadLocal<BotTaskResultDataBuilder<BotTaskResultData>> INSTANCE =
            ThreadLocal.withInitial(BotTaskResultDataBuilder::new);

    private final List<Map<String, String>> records = new ArrayList<>();
    private SnapshotData snapshot;
    private boolean includeOriginalData;
    private boolean sendResultToExternalConnector;
    private boolean splitResults;

    public static BotTaskResultDataBuilder<BotTaskResultData> getInstance() {
        return INSTANCE.get();
    }

    public BotTaskResultDataBuilder<T> reset() {
        records.clear();
        snapshot = null;
        includeOriginalData = false;
        sendResultToExternalConnector = false;
        splitResults = false;
        return this;
    }

    public BotTaskResultDataBuilder<T> snapshot(SnapshotData snapshot) {
        this.snapshot = snapshot;
        return this;
    }

    public BotTaskResultDataBuilder<T> includeOriginalData() {
        includeOriginalData = true;
        return this;
    }

    public BotTaskResultDataBuilder<T> sendResultToExternalConnector() {
        sendResultToExternalConnector = true;
        return this;
    }

    public BotTaskResultDataBuilder<T> splitResults() {
        splitResults = true;
        return this;
    }

    /** Adds one record: column name to value, in column order. */
    public BotTaskResultDataBuilder<T> addRecord(Map<String, String> record) {
        records.add(new LinkedHashMap<>(record));
        return this;
    }

    /** Sets the column in every record; with no record yet, it starts one. */
    public BotTaskResultDataBuilder<T> addColumnToAllRecords(String name, String value) {
        if (records.isEmpty()) {
            records.add(new LinkedHashMap<>());
        }
        records.forEach(record -> record.put(name, value));
        return this;
    }

    @SuppressWarnings("unchecked")
    public T build() {
        List<Map<String, String>> copy = new ArrayList<>();
        records.forEach(record -> copy.add(new LinkedHashMap<>(record)));
        return (T) new BotTaskResultData(copy, snapshot, includeOriginalData, sendResultToExternalConnector, splitResults);
    }
}
