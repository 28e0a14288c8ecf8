/*
 * Holds the application hosts, context paths, access and secret keys and resource URL read from
 * Spring properties, each marked @Secret and returned through a plain getter.
 */
package com.dorsadex.task.execution.configuration;

import com.dorsadex.secretmanagement.integration.spring.annotation.Secret;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ControlTowerProperties {

    /**
     * The #{null} default makes an unset property inject null instead of an empty string, so
     * callers of every getter here must handle null.
     */
    @Value("${wf.application.host:#{null}}")
    @Secret
    private String applicationHost;

    @Value("${wf.application.url:#{null}}")
    @Secret
    private String applicationContextPath;

    /**
     * Internal counterparts of the host and context path above, read from their own keys with the
     * same null default.
     */
    @Value("${wf.application.bot.plugin.internal.host:#{null}}")
    @Secret
    private String internalApplicationHost;

    @Value("${wf.application.bot.plugin.internal.url:#{null}}")
    @Secret
    private String internalApplicationContextPath;

    @Value("${dorsadex.accessKey:#{null}}")
    @Secret
    private String dorsadexAccessKey;

    @Value("${dorsadex.secretKey:#{null}}")
    @Secret
    private String dorsadexSecretKey;

    @Value("${wf.resource.url:#{null}}")
    @Secret
    private String applicationResourceUrl;

    public String getApplicationHost() {
        return applicationHost;
    }

    public String getApplicationContextPath() {
        return applicationContextPath;
    }

    public String getInternalApplicationHost() {
        return internalApplicationHost;
    }

    public String getInternalApplicationContextPath() {
        return internalApplicationContextPath;
    }

    public String getDorsadexAccessKey() {
        return dorsadexAccessKey;
    }

    public String getDorsadexSecretKey() {
        return dorsadexSecretKey;
    }

    public String getApplicationResourceUrl() {
        return applicationResourceUrl;
    }
}
