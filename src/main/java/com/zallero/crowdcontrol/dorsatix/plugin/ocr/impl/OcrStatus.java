package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import com.google.common.collect.ImmutableList;

import java.util.List;

/** Task statuses of the OCR API that polling acts on, with their status strings. */
public enum OcrStatus {
    /**
     * Any other status string, such as that of a task still running, matches none of these
     * constants.
     */
    COMPLETED("Completed"),
    PROCESSING_FAILED("ProcessingFailed"),
    DELETED("Deleted"),
    NOT_ENOUGH_CREDITS("NotEnoughCredits");

    /** Terminal statuses without a result. */
    public static final List<OcrStatus> FAILED_STATUSES = ImmutableList.of(PROCESSING_FAILED, DELETED, NOT_ENOUGH_CREDITS);

    private final String status;

    OcrStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /** Whether the status string is this status. */
    public boolean is(String status) {
        // Case-sensitive; a null status string gives false.
        return this.status.equals(status);
    }
}
