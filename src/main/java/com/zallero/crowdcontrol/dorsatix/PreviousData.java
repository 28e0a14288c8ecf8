package com.zallero.crowdcontrol.dorsatix;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** Data kept from an earlier run: the context variable "prevData". */
public class PreviousData implements Serializable {

    private Map<String, Object> values = new HashMap<>();

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * The map is stored as given, not copied. Passing null replaces the empty default.
     */
    public void setValues(Map<String, Object> values) {
        this.values = values;
    }
}
