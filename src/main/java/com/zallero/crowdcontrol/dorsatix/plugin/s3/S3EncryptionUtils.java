package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import java.util.Base64;
import java.util.Optional;

import org.dorsatix.exception.PluginException;

/**
 * Checks the customer-provided keys (SSE-C) given in plugin attributes.
 */
public final class S3EncryptionUtils {

    private static final int KEY_LENGTH_BYTES = 32;

    private S3EncryptionUtils() {
        // Throws even when called through reflection.
        throw new UnsupportedOperationException("Can not create utility class");
    }

    /**
     * Empty when the attribute is absent; the key when it is a base64 encoded 256-bit key;
     * otherwise a PluginException naming the attribute.
     */
    public static Optional<String> getValidEncryptionKeyFromOptionalAttribute(String attributeName, String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            // The value is trimmed both before decoding and when returned. A 256-bit key is 32
            // bytes, which is 44 base64 characters with one "=" of padding. An empty value decodes
            // to 0 bytes and is rejected.
            if (Base64.getDecoder().decode(value.trim()).length == KEY_LENGTH_BYTES) {
                return Optional.of(value.trim());
            }
        } catch (IllegalArgumentException e) {
            // not base64: reported below
        }
        // Reached both for a wrong length and for invalid base64. The message names the attribute
        // but not its value.
        throw new PluginException(String.format("Attribute '%s' must be a base64 encoded 256-bit key", attributeName));
    }
}
