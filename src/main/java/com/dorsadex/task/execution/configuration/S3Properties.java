/*
 * Holds the S3 endpoint, credentials, signer type and recorder bucket, plus a context key map
 * supplied as JSON text in one property. After field injection, init parses that text once into
 * s3KeyMap, which getS3KeyMap then returns. An unset or empty property leaves an empty map.
 */
package com.dorsadex.task.execution.configuration;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.secretmanagement.integration.spring.annotation.Secret;
import com.dorsadex.utils.client.S3ContextKeyDTO;
import com.dorsadex.utils.gson.GsonUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class S3Properties {

    public static final String S3_ACCESS_KEY = "s3.access-key";
    public static final String S3_SECRET_KEY = "s3.secret-key";

    private static final Logger logger = LoggerFactory.getLogger(S3Properties.class);

    @Value("${s3.endpoint.url:#{null}}")
    @Secret
    private String s3EndpointUrl;

    @Value("${" + S3_ACCESS_KEY + ":#{null}}")
    @Secret
    private String s3AccessKey;

    @Value("${" + S3_SECRET_KEY + ":#{null}}")
    @Secret
    private String s3SecretKey;

    /**
     * Falls back to the literal text S3SignerType when unset, and the bucket below falls back to
     * recorder-images.
     */
    @Value("${s3.signer.type:S3SignerType}")
    @Secret
    private String s3SignerType;

    @Value("${s3.context.key.map:#{null}}")
    @Secret
    private String s3ContextKeyMap;

    @Value("${s3.recorder.images.bucket:recorder-images}")
    @Secret
    private String recorderImagesBucket;

    /**
     * Assigned only by initS3KeyMap, so it stays null until init has run.
     */
    private Map<String, S3ContextKeyDTO> s3KeyMap;

    @PostConstruct
    public void init(){
        initS3KeyMap();
    }

    public String getS3EndpointUrl() {
        return s3EndpointUrl;
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }

    public String getS3SignerType() {
        return s3SignerType;
    }

    public String getRecorderImagesBucket() {
        return recorderImagesBucket;
    }

    public Map<String, S3ContextKeyDTO> getS3KeyMap() {
        return s3KeyMap;
    }

    private void initS3KeyMap(){
        // isEmpty is true for both null and "", so an unset property yields a mutable empty map.
        if (StringUtils.isEmpty(s3ContextKeyMap)){
            logger.debug("s3 key map empty.");
            s3KeyMap = new HashMap<>();
        } else {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds
            // S3ContextKeyDTO values instead of plain maps; JSON that Gson cannot parse throws and
            // fails bean initialization.
            Type type = new TypeToken<Map<String, S3ContextKeyDTO>>() {
            }.getType();
            s3KeyMap = GsonUtils.GSON.fromJson(s3ContextKeyMap, type);
        }
    }
}
