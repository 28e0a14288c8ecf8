package com.dorsadex.utils.test;

/**
 * Contract checks: each throws when its condition is false, with the message formatted by
 * {@link String#format} when arguments are given.
 */
public final class ContractUtils {

    private ContractUtils() {
    }

    public static void assertState(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IllegalStateException(format(message, args));
        }
    }

    public static void assertArgument(boolean condition, String message, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(format(message, args));
        }
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is used as it is, so a "%" in it cannot break formatting.
        return args.length == 0 ? message : String.format(message, args);
    }
}
