package com.dorsadex.utils.client;

/**
 * The S3 keys of one bucket: an entry of the host's S3 context key map, which is a JSON object
 * from bucket name to keys, e.g. {"reports": {"accessKey": "...", "secretKey": "..."}}.
 */
public class S3ContextKeyDTO {

    /**
     * There are no setters; the fields are set only when the key map is parsed from JSON.
     */
    private String accessKey;
    private String secretKey;

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
