package com.dorsadex.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ThreadUtils {

    private static final Logger logger = LoggerFactory.getLogger(ThreadUtils.class);

    private ThreadUtils() {

    }

    /**
     * Sleeps the current thread; an interruption is logged with the message and the interrupt flag
     * is restored, so the caller carries on.
     */
    public static void sleep(long millis, String message) {
        try {
            // On interruption the sleep ends early, and this method returns normally without
            // throwing.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.warn(message, e);
            // Restoring the flag lets code further up the stack still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
