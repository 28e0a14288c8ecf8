/*
 * Reads one object from the bucket of an enclosing S3Plugin and returns its content in a
 * NodeVariable, as a String or a byte array. executePlugin first lists keys with the requested
 * name as prefix and fetches the object only when that list is non-empty, decrypting with an
 * optional customer key. readContent then converts the stream according to the type attribute, and
 * in auto mode asks isText whether the bytes look like text. Outside an S3Plugin, or when no key
 * matches, the variable holds null.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.google.common.collect.ImmutableList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

/**
 * Plugin used for downloading files from S3
 *
 */
public class S3GetPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(S3GetPlugin.class);

    private static final String NAME_ATTRIBUTE = "name";
    private static final String TYPE_ATTRIBUTE = "type";
    protected static final String DECRYPTION_KEY_ATTRIBUTE = "decryption-key";

    public final static String STRING = "string";
    public final static String BINARY = "binary";
    public final static String AUTO = "auto";
    /**
     * evaluateType accepts only these three values, and a missing attribute defaults to AUTO.
     */
    public final static List<String> TYPES = ImmutableList.of(STRING, BINARY, AUTO);
    final static String FAILED_READING_MSG = "Failed reading object content";

    public String[] getValidAttributes() {
        return new String[]{NAME_ATTRIBUTE, TYPE_ATTRIBUTE, DECRYPTION_KEY_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{NAME_ATTRIBUTE};
    }

    @Override
    public String getName() {
        return "s3-get";
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug(getName() + " plugin start executing...");
        S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);
        Object content = null;
        if (parentPlugin != null) {
            final String fileName = CommonUtil.nvl(evaluateAttribute(NAME_ATTRIBUTE, scraper), "");
            try {
                // Evaluated inside the try, so an invalid type surfaces as a PluginException
                // wrapping the IllegalArgumentException.
                String type = evaluateType(scraper);
                AmazonS3 connection = parentPlugin.getConnection(scraper);

                logger.trace("Reading file from {}/{}", parentPlugin.getBucket(), fileName);
                // The listing is a prefix match, so any key starting with fileName makes
                // objectsCount non-zero and leads to the exact-name fetch below.
                ObjectListing listing = connection.listObjects(parentPlugin.getBucket(), fileName);

                int objectsCount = listing.getObjectSummaries().size();

                if (objectsCount != 0) {
                    GetObjectRequest getObjectRequest = new GetObjectRequest(parentPlugin.getBucket(), fileName);

                    //s3 manages encryption and decryption itself with the customer-provided key
                    addEncryptionIfRequired(getObjectRequest, scraper);

                    S3Object s3Object = connection.getObject(getObjectRequest);
                    content = readContent(s3Object.getObjectContent(), type, fileName);
                }
            } catch (Exception e) {
                throw new PluginException(String.format("Cannot read file '%s' from S3 bucket '%s'", fileName, parentPlugin.getBucket()), e);
            }
        }
        return new NodeVariable(content);
    }

    private void addEncryptionIfRequired(GetObjectRequest getObjectRequest, Scraper scraper) {
        String decryptionAttributeValue = evaluateAttribute(DECRYPTION_KEY_ATTRIBUTE, scraper);
        Optional<String> decryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(DECRYPTION_KEY_ATTRIBUTE, decryptionAttributeValue);
        // Without a decryption key the request is sent unchanged.
        decryptionKey.ifPresent(k -> getObjectRequest.withSSECustomerKey(new SSECustomerKey(k)));
    }

    private String evaluateType(Scraper scraper) {
        final String value = CommonUtil.nvl(evaluateAttribute(TYPE_ATTRIBUTE, scraper), AUTO);
        if (TYPES.contains(value)) {
            return value;
        } else {
            throw new IllegalArgumentException(TYPE_ATTRIBUTE + " attribute of <s3-get> plugin can only be string, binary or auto, but was: '" + value + "'");
        }
    }

    /**
     * Reads the whole stream into a String for "string", a byte array for "binary", or for "auto"
     * a String when isText accepts the bytes and the byte array otherwise. Any IOException becomes
     * a PluginException with FAILED_READING_MSG. The String cases use IOUtils.toString without a
     * charset, so they decode with the platform default.
     */
    static Object readContent(InputStream objectInputStream, String type, String fileName) throws PluginException {
        try {
            switch (type) {
                case STRING:
                    return IOUtils.toString(objectInputStream);
                case BINARY:
                    return IOUtils.toByteArray(objectInputStream);
                case AUTO:
                    byte[] bytes = null;
                    try {
                        bytes = IOUtils.toByteArray(objectInputStream);
                        InputStream content = new ByteArrayInputStream(bytes);
                        // isText gets its own stream over the same array because it reads to the
                        // end and closes what it is given, leaving content at its start.
                        boolean isText = isText(new ByteArrayInputStream(bytes));
                        logger.trace("File successfully read. Determined text content : {}. Closing...", isText);
                        if (isText) {
                            content.reset();
                            return IOUtils.toString(content);
                        }
                        // Bytes rejected by isText, including an empty object, are returned raw.
                        return bytes;
                    } catch (IOException e) {
                        logger.error("Can not read the content from {}", fileName, e);
                        throw e;
                    }
                default:
                    // Not reached from executePlugin, since evaluateType already restricts the
                    // value, but it covers direct callers.
                    throw new IllegalArgumentException("illegal type attribute: " + type);
            }
        } catch (IOException e) {
            throw new PluginException(FAILED_READING_MSG, e);
        }
    }

    /*
      Basic Latin Unicode characters - 0000–007F
      Greek and Coptic Unicode characters - 0370–03FF

     */
    protected static boolean isText(InputStream is) {
        // Stays false until a byte is accepted, so an empty stream is not text.
        boolean textFound = false;
        try {
            int i;
            // read returns single bytes from 0 to 255, so i is a byte value, not a decoded
            // character.
            while ((i = is.read()) != -1) {
                Character.UnicodeBlock block = Character.UnicodeBlock.of(i);
                // Bytes 0x80 to 0xFF belong to the Latin-1 Supplement block, so they skip this
                // test entirely: they neither count as text nor reject the stream.
                if (block == Character.UnicodeBlock.BASIC_LATIN || block == Character.UnicodeBlock.GREEK) {
                    //printable characters, newline, tab, space

                    if (i == 0x09
                        || i == 0x0A
                        || i == 0x0B
                        || i == 0x0D
                        || (i >= 0x20 && i <= 0x7E)) {

                        // Tab, line feed, vertical tab, carriage return and printable ASCII count
                        // as text.
                        textFound = true;

                        //extended ASCII characters
                    } else if (i == 0x99
                               || (i >= 0xA0 && i <= 0xFF)) {
                        textFound = true;
                    } else if (i == 0x0374
                               || i == 0x0375
                               || i == 0x037A
                               || i == 0x037E
                               || (i >= 0x0384 && i <= 0x03FB)) {

                        textFound = true;
                    } else {

                        // Any other Basic Latin byte, such as 0x00 or 0x7F, rejects the whole
                        // stream at once. "hi\n" is accepted, while "hi" followed by 0x00 is not.
                        return false;
                    }
                }

            }
            return textFound;
        } catch (IOException ex) {
            // A read failure is only logged, and the method then returns whatever it found before
            // the failure.
            logger.error("Can not read input stream", ex);
        } finally {
            // The stream is closed here in every case, so callers must not reuse it; errors on
            // close are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {

                }
            }
        }

        return textFound;
    }

}
