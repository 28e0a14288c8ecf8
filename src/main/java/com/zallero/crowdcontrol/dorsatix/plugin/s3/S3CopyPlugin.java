/*
 * Copies one object, or every object under a folder prefix, to a new key in the same S3 bucket.
 * Each copy gets a canned ACL and, optionally, customer-supplied keys for reading the source and
 * writing the destination. The plugin only acts when nested in a running S3Plugin, which supplies
 * the connection and bucket. A path ending in "/" is treated as a folder: a folder source requires
 * a folder destination, and a file copied into a folder keeps its file name.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.SSECustomerKey;

import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.EmptyVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

/**
 * Plugin used for clonning objects (directories and files) in S3
 *
 */
public class S3CopyPlugin extends DorsaTixPlugin {

    private static final Logger logger = LoggerFactory.getLogger(S3CopyPlugin.class);

    private static final String FROM_ATTRIBUTE = "from";
    private static final String ACL_ATTRIBUTE = "acl";
    private static final String PLUGIN_NAME = "s3-copy";
    private static final String TO_ATTRIBUTE = "to";
    private static final String ENCRYPTION_KEY_ATTRIBUTE = "encryption-key";
    private static final String DECRYPTION_KEY_ATTRIBUTE = "decryption-key";

    public String[] getValidAttributes() {
        return new String[]{FROM_ATTRIBUTE, TO_ATTRIBUTE, ACL_ATTRIBUTE, ENCRYPTION_KEY_ATTRIBUTE, DECRYPTION_KEY_ATTRIBUTE};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{FROM_ATTRIBUTE, TO_ATTRIBUTE};
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.debug(getName() + " plugin start executing...");
        S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);

        // Outside an S3Plugin nothing is copied, and the plugin still returns an empty variable.
        if (parentPlugin != null) {
            // A missing from or to becomes an empty string, which is not a folder, so it reaches
            // the single-file branch.
            String from = CommonUtil.nvl(evaluateAttribute(FROM_ATTRIBUTE, scraper), ""); //source path (folder or file)
            String to = CommonUtil.nvl(evaluateAttribute(TO_ATTRIBUTE, scraper), ""); //destination path (folder or file)
            // Defaults to the enum constant name "Private". A given value must match a
            // CannedAccessControlList constant name exactly, or valueOf in executeCopyFile throws
            // IllegalArgumentException.
            String acl = CommonUtil.nvl(evaluateAttribute(ACL_ATTRIBUTE, scraper), CannedAccessControlList.Private.name());

            AmazonS3 connection = parentPlugin.getConnection(scraper);
            String bucketName = parentPlugin.getBucket();

            //s3 manages encryption and decryption itself with the customer-provided keys
            String encryptionAttributeValue = evaluateAttribute(ENCRYPTION_KEY_ATTRIBUTE, scraper);
            // Yields an empty Optional when the attribute is absent; the same check is applied to
            // both keys.
            Optional<String> encryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(ENCRYPTION_KEY_ATTRIBUTE, encryptionAttributeValue);
            String decryptionAttributeValue = evaluateAttribute(DECRYPTION_KEY_ATTRIBUTE, scraper);
            Optional<String> decryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(DECRYPTION_KEY_ATTRIBUTE, decryptionAttributeValue);


            logger.info("Copying object(s) from {} to {}", from, to);

            //if copying folder, each file in directory will be stored in the new destination (without the parent)
            if (isFolder(from)) {
                if (!isFolder(to)) {
                    throw new PluginException("S3-copy plugin: Cannot copy folder to file.");
                }
                // Without a delimiter the listing returns every key starting with the from prefix,
                // including keys in nested subfolders.
                ObjectListing listing = connection.listObjects(bucketName, from);
                for (S3ObjectSummary s3ObjectSummary : listing.getObjectSummaries()) {
                    String key = s3ObjectSummary.getKey();
                    // Keys ending in "/" are folder markers and are not copied.
                    if (!isFolder(key)) {
                        // Every occurrence of from in the key is replaced. For example, from "in/"
                        // and to "out/" turn "in/a.txt" into "out/a.txt" and "in/sub/b.txt" into
                        // "out/sub/b.txt".
                        String destinationKey = StringUtils.replace(key, from, to);
                        executeCopyFile(acl, connection, bucketName, key, destinationKey, encryptionKey, decryptionKey);
                    }
                }
            } else {

                //folder is specified, so copied file will be stored with the same filename in the directory
                if (isFolder(to)) {
                    // For example, from "in/report.pdf" and to "archive/" give the destination
                    // "archive/report.pdf".
                    to = to.concat(FilenameUtils.getName(from));
                }
                executeCopyFile(acl, connection, bucketName, from, to, encryptionKey, decryptionKey);
            }
        }
        return new EmptyVariable();
    }

    /**
     * Source and destination share one bucket. The encryption key is set on the destination and
     * the decryption key on the source, so an object can be read with one customer key and written
     * under another, or under none.
     */
    private void executeCopyFile(String acl, AmazonS3 connection, String bucketName, String key, String destinationKey, Optional<String> encryptionKey, Optional<String> decryptionKey) {
        CopyObjectRequest copyObjRequest = new CopyObjectRequest(bucketName, key, bucketName, destinationKey);
        copyObjRequest.setCannedAccessControlList(CannedAccessControlList.valueOf(acl));
        encryptionKey.ifPresent(k -> copyObjRequest.withDestinationSSECustomerKey(new SSECustomerKey(k)));
        decryptionKey.ifPresent(k -> copyObjRequest.withSourceSSECustomerKey(new SSECustomerKey(k)));
        connection.copyObject(copyObjRequest);
    }

    /**
     * A path counts as a folder only if it ends with "/". from and to are defaulted to "" before
     * they reach here.
     */
    private boolean isFolder(String path) {
        return path.endsWith("/");
    }
}
