package com.dorsadex.utils.datastore;

import com.dorsadex.utils.database.QuotingStrategy;

import java.util.Locale;

/** Names of the tables that hold data stores. */
public final class DataStoreUtils {

    private DataStoreUtils() {
    }

    /**
     * The bare table name of a data store: the name in lower case, each character other than a
     * letter, digit or underscore replaced by an underscore. It names the same table as its quoted
     * form where bare names fold to lower case.
     */
    public static String getDataStoreTableName(String dataStoreName) {
        // Trimming first keeps outer spaces from becoming underscores. Locale.ROOT makes the
        // result independent of the default locale. Example: " Sales Q1-2024 " becomes
        // sales_q1_2024, and é also becomes _.
        return dataStoreName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
    }

    /** The same table name, quoted as the database quotes identifiers. */
    public static String getDataStoreTableName(String dataStoreName, QuotingStrategy quotingStrategy) {
        return quotingStrategy.quote(getDataStoreTableName(dataStoreName));
    }
}
