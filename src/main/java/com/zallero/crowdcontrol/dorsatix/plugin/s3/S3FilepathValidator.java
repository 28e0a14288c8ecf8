package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.dorsatix.exception.PluginException;

/**
 * Checks an object key before it is written: not blank, no leading "/", no empty part ("//"),
 * no control characters, and at most 1024 bytes in UTF-8 (the S3 limit).
 */
public final class S3FilepathValidator {

    private static final int MAX_KEY_BYTES = 1024;

    private S3FilepathValidator() {
        throw new UnsupportedOperationException("Can not create utility class");
    }

    public static void validate(String path) {
        // Blank covers null, empty and whitespace-only paths.
        if (StringUtils.isBlank(path)) {
            throw new PluginException("S3 path can not be blank");
        }
        // The limit counts UTF-8 bytes, not characters. For example, 400 characters of 3 bytes
        // each is 1200 bytes and fails.
        if (path.startsWith("/") || path.contains("//") || path.chars().anyMatch(Character::isISOControl)
                || path.getBytes(StandardCharsets.UTF_8).length > MAX_KEY_BYTES) {
            throw new PluginException(String.format("Invalid S3 path '%s'", path));
        }
    }
}
