package com.zallero.crowdcontrol.dorsatix.web.dto;

import java.io.Serializable;
import java.util.Date;

/** One secrets vault entry as scripts see it: a key and its secret value under an alias. */
public class SecureEntryDTO implements Serializable {

    private final String alias;
    private final String key;
    private final String value;
    private final Date lastUpdateDate;

    public SecureEntryDTO(String alias, String key, String value, Date lastUpdateDate) {
        this.alias = alias;
        this.key = key;
        this.value = value;
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getAlias() {
        return alias;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }
}
