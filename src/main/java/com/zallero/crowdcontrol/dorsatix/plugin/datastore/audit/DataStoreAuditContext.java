package com.zallero.crowdcontrol.dorsatix.plugin.datastore.audit;

/** Whether changes to data stores are audited, and the user and comment the audit records. */
public class DataStoreAuditContext {

    /** The context name under which the host says whether data store audit is on. */
    public static final String DATA_STORE_AUDIT_ENABLED = "dataStoreAuditEnabled";

    private final boolean auditEnabled;
    private final String userName;
    private final String comment;

    /**
     * All fields are final, so a context stays fixed once built. The user name and comment are
     * stored exactly as given.
     */
    public DataStoreAuditContext(boolean auditEnabled, String userName, String comment) {
        this.auditEnabled = auditEnabled;
        this.userName = userName;
        this.comment = comment;
    }

    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    public String getUserName() {
        return userName;
    }

    public String getComment() {
        return comment;
    }
}
