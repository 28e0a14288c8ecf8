package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

/** The clock and sleep that completion polling uses. */
public final class OcrSystemFacade {

    private OcrSystemFacade() {
    }

    /**
     * JwtCache measures token age with this clock too.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
