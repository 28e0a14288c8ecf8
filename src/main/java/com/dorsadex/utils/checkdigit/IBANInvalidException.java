/*
 * Checked exception raised by IBAN validation, carrying a message and optionally the library
 * exception that caused the failure.
 */
package com.dorsadex.utils.checkdigit;

public class IBANInvalidException extends Exception {
    public IBANInvalidException(String message) {
        super(message);
    }

    public IBANInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
