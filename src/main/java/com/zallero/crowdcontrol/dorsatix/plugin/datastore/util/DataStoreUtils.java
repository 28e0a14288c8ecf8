package com.zallero.crowdcontrol.dorsatix.plugin.datastore.util;

/** Table names of data stores, as the data store plugins write them (bare). */
public final class DataStoreUtils {

    private DataStoreUtils() {
    }

    public static String getDataStoreTableName(String dataStoreName) {
        // The target class has the same simple name in another package, so the fully qualified
        // name is needed to avoid a clash.
        return com.dorsadex.utils.datastore.DataStoreUtils.getDataStoreTableName(dataStoreName);
    }
}
