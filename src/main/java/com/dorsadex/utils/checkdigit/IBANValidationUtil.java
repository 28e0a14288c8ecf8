/*
 * Validates an IBAN by returning normally or throwing IBANInvalidException. Countries that iban4j
 * supports go through its full validator. Other country codes fall back to a Commons Validator
 * check digit test, then a garvelink parse, then a separate Modulo97 checksum check.
 */
package com.dorsadex.utils.checkdigit;

import nl.garvelink.iban.IBAN;
import nl.garvelink.iban.Modulo97;

import org.apache.commons.validator.routines.checkdigit.IBANCheckDigit;
import org.iban4j.CountryCode;
import org.iban4j.Iban4jException;
import org.iban4j.IbanUtil;

public class IBANValidationUtil {
    public static void validate(String iban) throws IBANInvalidException {
        String countryCode = IbanUtil.getCountryCode(iban);

        if (IbanUtil.isSupportedCountry(CountryCode.getByCode(countryCode))) {
            try {
                IbanUtil.validate(iban);
            } catch (Iban4jException e) {
                throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: " + e.getMessage(), e);
            }
        } else {
            if (!IBANCheckDigit.IBAN_CHECK_DIGIT.isValid(iban)) {
                throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: the check digit is invalid");
            }
            try {
                IBAN.parse(iban);
                if (!Modulo97.verifyCheckDigits(iban)) {
                    throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: the given IBAN has invalid checksum");
                }
            } catch (Exception e) {
                throw new IBANInvalidException("IBAN " + iban + " is invalid. Reason: " + e.getMessage(), e);
            }
        }
    }
}
