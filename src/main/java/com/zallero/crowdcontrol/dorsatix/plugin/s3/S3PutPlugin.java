/*
 * Uploads the output of this element's body to the bucket of the enclosing S3Plugin, at the given
 * path, and returns a ListVariable holding one S3ResultItem. executePlugin resolves the ACL,
 * metadata, expiry and path, and validates the path. It then runs the body to get the bytes and
 * builds a PutObjectRequest, with optional customer-key encryption, for the parent's
 * TransferManager. The result item carries the direct URL, an optional presigned URL and the
 * Upload handle. It is also appended to the parent's result list, which is the state this plugin
 * shares with S3Plugin.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.exception.PluginException;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.ListVariable;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;
import org.dorsatix.utils.CommonUtil;

public class S3PutPlugin extends DorsaTixPlugin {
    private static final Logger logger = LoggerFactory.getLogger(S3PutPlugin.class);
    private static final String ACL = "acl";
    /**
     * Filled by the static block with enum constant names, the same form that
     * CannedAccessControlList.valueOf accepts in executePlugin.
     */
    private static final String[] ACL_SUGGESTIONS = new String[CannedAccessControlList.values().length];

    protected static final String PATH = "path";
    protected static final String CONTENT_TYPE = "content-type";
    protected static final String CONTENT_DISPOSITION = "content-disposition";
    protected static final String EXPIRES_IN = "expires-in-seconds";
    protected static final String ENCRYPTION_KEY = "encryption-key";

    static {
        for (int i = 0; i < CannedAccessControlList.values().length; i++) {
            ACL_SUGGESTIONS[i] = CannedAccessControlList.values()[i].name();
        }
    }

    public String[] getValidAttributes() {
        return new String[]{ACL, PATH, CONTENT_TYPE, CONTENT_DISPOSITION, EXPIRES_IN, ENCRYPTION_KEY};
    }

    @Override
    public String[] getRequiredAttributes() {
        return new String[]{PATH};
    }

    @Override
    public String getName() {
        return "s3-put";
    }

    /**
     * Only the acl attribute has suggestions; any other name gets null.
     */
    public String[] getAttributeValueSuggestions(String attributeName) {
        String[] suggestions = null;
        if (ACL.equals(attributeName)) {
            suggestions = ACL_SUGGESTIONS;
        }
        return suggestions;
    }

    @Override
    public Variable executePlugin(Scraper scraper, ScraperContext context) {
        logger.trace("S3 put execution started...");
        S3Plugin parentPlugin = scraper.getRunningProcessorOfType(S3Plugin.class);
        // Defaults to PublicRead when the attribute is absent. The value must be an enum constant
        // name such as "BucketOwnerFullControl"; anything else makes valueOf throw
        // IllegalArgumentException.
        CannedAccessControlList acl = CannedAccessControlList.valueOf(CommonUtil.nvl(evaluateAttribute(ACL, scraper), CannedAccessControlList.PublicRead.name()));
        String contentType = evaluateAttribute(CONTENT_TYPE, scraper);
        String contentDisposition = evaluateAttribute(CONTENT_DISPOSITION, scraper);
        // The default 0 means no presigned URL is generated.
        Integer expiresIn = evaluateAttributeAsInteger(EXPIRES_IN, 0, scraper);
        String path = CommonUtil.nvl(evaluateAttribute(PATH, scraper), "");
        // The path is checked before the body runs, so a rejected path fails without executing the
        // body.
        S3FilepathValidator.validate(path);
        logger.trace("Path {}, Content Type {}, Content Disposition {}, ACL {}, Expires In {}",
                path, contentType, contentDisposition, acl.toString(), expiresIn.toString());
        String bucket = parentPlugin.getBucket();
        // The whole body is turned into one in-memory byte array that backs the upload stream.
        Variable bodyVariable = executeBody(scraper, context);
        AmazonS3 amazonS3 = parentPlugin.getConnection(scraper);
        TransferManager transferManager = parentPlugin.getTransferManager();
        ListVariable result = new ListVariable();
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, path,
                new ByteArrayInputStream(bodyVariable.toBinary()), createMetadata(contentType, contentDisposition));
        putObjectRequest.setCannedAcl(acl);
        addEncryptionIfRequired(scraper, putObjectRequest);
        // TransferManager.upload returns the Upload handle without waiting, so the transfer may
        // still be running when this method returns, and its outcome is reached through the
        // handle.
        Upload upload = transferManager.upload(putObjectRequest);
        // The URLs are built from bucket and path alone and do not wait for the upload to finish.
        S3ResultItem resultItem = createResultItem(amazonS3, bucket, path, expiresIn);
        resultItem.setUpload(upload);
        result.addVariable(new NodeVariable(resultItem));
        // Added to the parent's list so that S3Plugin holds every item uploaded under it.
        parentPlugin.getResultList().add(resultItem);
        logger.trace("S3 put execution complete...");
        return result;
    }

    /**
     * When the helper yields a key, the request carries it as an SSE-C customer key; an empty
     * Optional leaves the request unchanged.
     */
    private void addEncryptionIfRequired(Scraper scraper, PutObjectRequest request) {
        String encryptionKeyValue = evaluateAttribute(ENCRYPTION_KEY, scraper);
        Optional<String> encryptionKey = S3EncryptionUtils.getValidEncryptionKeyFromOptionalAttribute(ENCRYPTION_KEY, encryptionKeyValue);
        encryptionKey.ifPresent(k -> request.withSSECustomerKey(new SSECustomerKey(k)));
    }

    /**
     * Empty content type or disposition values are left unset rather than written as empty
     * metadata.
     */
    private ObjectMetadata createMetadata(String contentType, String disposition) {
        ObjectMetadata metadata = new ObjectMetadata();
        if (StringUtils.isNotEmpty(contentType)) {
            metadata.setContentType(contentType);
        }
        if (StringUtils.isNotEmpty(disposition)) {
            metadata.setContentDisposition(disposition);
        }
        return metadata;
    }

    private S3ResultItem createResultItem(AmazonS3 amazonS3, String bucket, String path, Integer expiresIn) {
        S3ResultItem resultItem = new S3ResultItem();
        // For example, expiresIn 3600 gives a presigned URL valid for one hour from now; 0 or a
        // negative value leaves the signed URL unset.
        if (expiresIn > 0) {
            URL url = amazonS3.generatePresignedUrl(bucket, path, getExpirationTime(expiresIn));
            resultItem.setSignedUrl(url.toString());
        }
        // This cast requires the connection from S3Plugin to be an AmazonS3Client or a subclass of
        // it; getResourceUrl builds the plain, unsigned object URL.
        resultItem.setDirectUrl(((AmazonS3Client) amazonS3).getResourceUrl(bucket, path));
        resultItem.setFilename(path);
        return resultItem;
    }

    /**
     * Returns the current time plus expiresIn seconds, so 600 gives ten minutes from now.
     */
    private Date getExpirationTime(Integer expiresIn) {
        if (expiresIn == null) {
            throw new PluginException("Expires in can not be null.");
        }
        return DateUtils.addSeconds(new Date(), expiresIn);
    }
}
