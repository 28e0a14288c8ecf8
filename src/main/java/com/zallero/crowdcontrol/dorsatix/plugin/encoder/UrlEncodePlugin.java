package com.zallero.crowdcontrol.dorsatix.plugin.encoder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * Encodes URL to valid format
 */
public class UrlEncodePlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(UrlEncodePlugin.class);

    private static final String URL = "url";
    private static final String HTTP = "http:";
    private static final String HTTPS = "https:";

    /**
     * @return Plugin name
     */
    @Override
    public String getName() {
        return "url-encode";
    }

    /**
     * Encodes URL and returns it.
     * <p>
     * 1) encode the strings between slashes
     * 2) don't encode the 'http:' & '/' or 'https:' & '/' until the slashes have passed in the url
     *
     * @param scraper        - {@link Scraper}
     * @param scraperContext - {@link ScraperContext}
     * @return {@link Variable} with encoded 'url'
     */
    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext scraperContext) {
        logger.debug("'url-encode' plugin started executing...");

        String url = evaluateAttribute(URL, scraper);
        return new NodeVariable(encode(url));
    }

    /**
     * Encodes 'url' if necessary
     * <p>
     * 1) encode the strings between slashes
     * 2) don't encode the 'http:' & '/' or 'https:' & '/' until the slashes have passed in the url
     *
     * @param url - initial url address
     * @return encoded url
     */
    private String encode(String url) {
        StringBuilder resultBuilder = new StringBuilder();
        // String.split drops trailing empty strings, so a trailing slash is lost; "//" between
        // scheme and host yields an empty part that encodes to nothing, keeping both slashes.
        String[] splittedArray = url.split("/");

        int lastUrlPartIndex = splittedArray.length - 1;
        int currentUrlPartIndex = 0;

        for (String urlPart : splittedArray) {
            // Only a part exactly equal to "http:" or "https:" is kept as is; any other scheme, or
            // a colon elsewhere, is percent-encoded.
            if (urlPart.equals(HTTP) || urlPart.equals(HTTPS)) {
                resultBuilder.append(urlPart);
            } else {
                try {
                    // URLEncoder applies form encoding, so a space becomes '+' and characters such
                    // as '?', '=' and '&' inside a part are escaped too.
                    resultBuilder.append(URLEncoder.encode(urlPart, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    logger.error(e.getLocalizedMessage() + ", and 'url-encode' will return initial string", e);

                    // On failure the whole input comes back unchanged, not the partly built
                    // result.
                    return url;
                }
            }

            if (currentUrlPartIndex != lastUrlPartIndex) {
                resultBuilder.append('/');
            }

            currentUrlPartIndex++;
        }

        return resultBuilder.toString();
    }

    /**
     * @return Valid attributes for current plugin
     */
    public String[] getValidAttributes() {
        return new String[]{URL};
    }

    /**
     * Specifies required attributes of current plugin
     *
     * @return String[] containing name of required attributes
     */
    @Override
    public String[] getRequiredAttributes() {
        return new String[]{URL};
    }
}
