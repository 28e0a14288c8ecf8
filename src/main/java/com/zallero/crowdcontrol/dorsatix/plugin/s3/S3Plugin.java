/*
 * executePlugin sets the bucket first, then runs the body, then waits on every upload in
 * resultList and releases the client. getConnection builds the client lazily from that bucket and
 * caches it, and getTransferManager wraps whatever connection is cached at that moment, so the
 * connection has to exist before the transfer manager is asked for. The connection, the transfer
 * manager and the result list are instance state reached through the public getters while the body
 * runs.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.dorsadex.utils.client.S3ContextKeyDTO;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.Variable;

/**
 * Holds the S3 connection and the bucket for the s3-* plugins in its body. Each setting is taken
 * from the plugin's attribute, else from the context values the host hands in (S3Properties);
 * the keys of the bucket's entry in the host's key map come before the host's default keys. With
 * an endpoint the store is addressed path-style. After the body it waits for the uploads started
 * in it and releases the transfer manager and the connection.
 */
public class S3Plugin extends DorsaTixPlugin {

    /**
     * Context property names, read through DorsaTixUtil when the matching attribute is blank; the
     * value under S3_KEY_MAP is expected to be a Map from bucket name to S3ContextKeyDTO.
     */
    public static final String S3_ENDPOINT_URL = "s3EndpointUrl";
    public static final String S3_ACCESS_KEY = "s3AccessKey";
    public static final String S3_SECRET_KEY = "s3SecretKey";
    public static final String S3_SIGNER_TYPE = "s3SignerType";
    public static final String S3_KEY_MAP = "s3KeyMap";

    private static final Logger logger = LoggerFactory.getLogger(S3Plugin.class);

    /**
     * Attribute names of the element; only bucket is required, and the others fall back to context
     * values.
     */
    private static final String BUCKET = "bucket";
    private static final String ENDPOINT = "endpoint";
    private static final String ACCESS_KEY = "access-key";
    private static final String SECRET_KEY = "secret-key";
    private static final String SIGNER_TYPE = "signer-type";

    /**
     * Exposed through getResultList; executePlugin calls getUpload().waitForCompletion() on each
     * item, so every item added needs an upload set.
     */
    private final List<S3ResultItem> resultList = new ArrayList<>();
    private String bucket;
    private AmazonS3Client connection;
    private TransferManager transferManager;

    @Override
    public String getName() {
        return "s3";
    }

    public String[] getValidAttributes() {
        return new String[]{BUCKET, ENDPOINT, ACCESS_KEY, SECRET_KEY, SIGNER_TYPE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{BUCKET};
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug(getName() + " plugin start executing...");
        // Evaluated before the body because getConnection and getBucketKeys read this field;
        // evaluated later, the key map lookup would run with a null bucket.
        bucket = evaluateAttribute(BUCKET, scraper);
        try {
            Variable result = executeBody(scraper, context);
            // Uploads started during the body are awaited only here, one after another; an
            // exception from any wait leaves the loop and still reaches the finally block.
            for (S3ResultItem item : resultList) {
                item.getUpload().waitForCompletion();
            }
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new PluginException("Interrupted while waiting for the S3 uploads", e);
        } finally {
            // shutdownNow(true) also shuts down the S3 client it wraps, so the connection is shut
            // down directly only when no transfer manager was built.
            if (transferManager != null) {
                transferManager.shutdownNow(true);
            } else if (connection != null) {
                connection.shutdown();
            }
        }
    }

    public AmazonS3Client getConnection(Scraper scraper) {
        // Built once and reused; later calls ignore any change in attributes or context values.
        if (connection == null) {
            ScraperContext context = scraper.getContext();
            S3ContextKeyDTO bucketKeys = getBucketKeys(context);
            String endpoint = StringUtils.firstNonBlank(evaluateAttribute(ENDPOINT, scraper),
                    DorsaTixUtil.getPropertyValue(context, S3_ENDPOINT_URL));
            // firstNonBlank returns the first non-blank argument, or null if all are blank, so the
            // order is attribute, then the bucket's key map entry, then the default context key.
            String accessKey = StringUtils.firstNonBlank(evaluateAttribute(ACCESS_KEY, scraper),
                    bucketKeys == null ? null : bucketKeys.getAccessKey(), DorsaTixUtil.getPropertyValue(context, S3_ACCESS_KEY));
            String secretKey = StringUtils.firstNonBlank(evaluateAttribute(SECRET_KEY, scraper),
                    bucketKeys == null ? null : bucketKeys.getSecretKey(), DorsaTixUtil.getPropertyValue(context, S3_SECRET_KEY));
            String signerType = StringUtils.firstNonBlank(evaluateAttribute(SIGNER_TYPE, scraper),
                    DorsaTixUtil.getPropertyValue(context, S3_SIGNER_TYPE));

            ClientConfiguration configuration = new ClientConfiguration();
            // A null signer type leaves the SDK's default signer in place.
            if (signerType != null) {
                configuration.setSignerOverride(signerType);
            }
            connection = new AmazonS3Client(new BasicAWSCredentials(accessKey, secretKey), configuration);
            // A custom endpoint switches to path-style addressing, with the bucket in the path
            // instead of the host name; with no endpoint the SDK's default endpoint is kept.
            if (endpoint != null) {
                connection.setEndpoint(endpoint);
                connection.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
            logger.debug("S3 connection to {} for bucket {}", endpoint, bucket);
        }
        return connection;
    }

    public String getBucket() {
        return bucket;
    }

    /** Made on first use, on the connection that the calling plugin has already opened. */
    public TransferManager getTransferManager() {
        if (transferManager == null) {
            transferManager = TransferManagerBuilder.standard().withS3Client(connection).build();
        }
        return transferManager;
    }

    public List<S3ResultItem> getResultList() {
        return resultList;
    }

    private S3ContextKeyDTO getBucketKeys(ScraperContext context) {
        // Gives null when the context value is absent or not a Map, or when the bucket has no
        // entry; an entry of another type would fail the cast with ClassCastException.
        Object keyMap = DorsaTixUtil.getTypedPropertyValue(context, S3_KEY_MAP);
        return keyMap instanceof Map ? (S3ContextKeyDTO) ((Map<?, ?>) keyMap).get(bucket) : null;
    }
}
