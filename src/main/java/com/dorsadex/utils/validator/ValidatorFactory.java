/*
 * Creates UrlValidator instances.
 */
package com.dorsadex.utils.validator;

import com.dorsadex.utils.validator.web.UrlValidator;

public class ValidatorFactory {

    public static UrlValidator getUrlValidator() {
        return new UrlValidator();
    }

    /**
     * triesCount becomes the maximum number of fetch attempts.
     */
    public static UrlValidator getUrlValidator(int triesCount) {
        return new UrlValidator(triesCount);
    }
}
