package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import com.dorsadex.util.jwt.JwtService;

/** Hands out one token for a subject, creating a new one when the reuse period has passed. */
public class JwtCache {

    private final JwtService jwtService;
    private final long reusePeriodMillis;
    private final String subject;

    private String token;
    private long createdMillis;

    public JwtCache(JwtService jwtService, long reusePeriodMillis, String subject) {
        this.jwtService = jwtService;
        this.reusePeriodMillis = reusePeriodMillis;
        this.subject = subject;
    }

    /**
     * Synchronized so concurrent callers share one token and only one caller creates a
     * replacement.
     */
    public synchronized String getToken() {
        long now = OcrSystemFacade.currentTimeMillis();
        // With 60000 ms, a token made at t is reused until t+59999 ms. A period of zero or less
        // makes a new token on every call.
        if (token == null || now - createdMillis >= reusePeriodMillis) {
            token = jwtService.createToken(subject);
            createdMillis = now;
        }
        return token;
    }
}
