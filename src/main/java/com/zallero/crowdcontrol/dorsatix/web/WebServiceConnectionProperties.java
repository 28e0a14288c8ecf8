/*
 * Holds, in final fields, the host, context path, access and secret keys and user credentials, as
 * built from the scraper context by DorsaTixUtil.createBaseConnectionProperties.
 */
package com.zallero.crowdcontrol.dorsatix.web;

import com.dorsadex.utils.security.Credentials;

import java.util.Objects;

/**
 * Where and as whom a web service of the control tower is called. Equal properties name the same
 * connection, so clients can be cached by them.
 */
public class WebServiceConnectionProperties {

    private final String host;
    private final String contextPath;
    private final String accessKey;
    private final String secretKey;
    private final Credentials credentials;

    public WebServiceConnectionProperties(String host, String contextPath, String accessKey, String secretKey,
            Credentials credentials) {
        this.host = host;
        this.contextPath = contextPath;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.credentials = credentials;
    }

    public String getHost() {
        return host;
    }

    public String getContextPath() {
        return contextPath;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null and admits subclasses.
        if (!(o instanceof WebServiceConnectionProperties)) {
            return false;
        }
        WebServiceConnectionProperties other = (WebServiceConnectionProperties) o;
        return Objects.equals(host, other.host) && Objects.equals(contextPath, other.contextPath)
                && Objects.equals(accessKey, other.accessKey) && Objects.equals(secretKey, other.secretKey)
                && Objects.equals(credentials == null ? null : credentials.getUsername(),
                        other.credentials == null ? null : other.credentials.getUsername())
                && Objects.equals(credentials == null ? null : credentials.getPassword(),
                        other.credentials == null ? null : other.credentials.getPassword());
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal objects share a hash; objects
        // differing only in secret key or credentials collide but stay unequal.
        return Objects.hash(host, contextPath, accessKey);
    }
}
