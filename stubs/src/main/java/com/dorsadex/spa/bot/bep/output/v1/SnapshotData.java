// Stand-in for the maker's bot result library (com.dorsadex.spa.bot.bep): how a result snapshot
// is written, made with its builder.
package com.dorsadex.spa.bot.bep.output.v1;

/** How the records of a bot task result are written as a snapshot. */
public class SnapshotData {

    private SnapshotType type;
    private String columnNameCase;
    private String exportColumns;
    private boolean includeOriginalData;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "SnapshotData{type=" + type + ", columnNameCase=" + columnNameCase + ", exportColumns=" + exportColumns
                + ", includeOriginalData=" + includeOriginalData + "}";
    }

    public static class Builder {

        private final SnapshotData data = new SnapshotData();

        public Builder type(SnapshotType type) {
            data.type = type;
            return this;
        }

        public Builder columnNameCase(String columnNameCase) {
            data.columnNameCase = columnNameCase;
            return this;
        }

        public Builder exportColumns(String exportColumns) {
            data.exportColumns = exportColumns;
            return this;
        }

        public Builder includeOriginalData(boolean includeOriginalData) {
            data.includeOriginalData = includeOriginalData;
            return this;
        }

        public SnapshotData build() {
            return data;
        }
    }
}
