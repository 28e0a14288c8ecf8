package com.zallero.crowdcontrol.dorsatix.plugin.datastore.enums;

/** What a change did to a data store, as the audit records it. */
public enum DataStoreAction {
    /**
     * Each constant names one kind of row change that the audit can record.
     */
    INSERT_ROW,
    MODIFY_ROW,
    DELETE_ROW
}
