package com.zallero.crowdcontrol.dorsatix.plugin.s3;

import com.amazonaws.services.s3.transfer.Upload;

/**
 * What one s3-put gives: the running upload, the signed URL (only with a positive expiry), the
 * direct URL of the object and its path in the bucket.
 */
public class S3ResultItem {

    /**
     * The running transfer; S3Plugin waits for it after its body.
     */
    private Upload upload;
    private String signedUrl;
    private String directUrl;
    private String filename;

    public Upload getUpload() {
        return upload;
    }

    public void setUpload(Upload upload) {
        this.upload = upload;
    }

    public String getSignedUrl() {
        return signedUrl;
    }

    public void setSignedUrl(String signedUrl) {
        this.signedUrl = signedUrl;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public void setDirectUrl(String directUrl) {
        this.directUrl = directUrl;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String toString() {
        // The signed URL when there is one, else the direct URL. This is the text the item prints
        // as.
        return signedUrl != null ? signedUrl : directUrl;
    }
}
