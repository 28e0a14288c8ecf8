package com.zallero.crowdcontrol.dorsatix.web.dto;

import java.util.Date;

/** One secrets vault entry as scripts see it: a key and its secret value under an alias. */
public class SecureEntryDTO extends com.dorsadex.bot.service.SecureEntryDTO {

    /**
     * Adds no state; all four values go to the parent unchanged.
     */
    public SecureEntryDTO(String alias, String key, String value, Date lastUpdateDate) {
        super(alias, key, value, lastUpdateDate);
    }
}
