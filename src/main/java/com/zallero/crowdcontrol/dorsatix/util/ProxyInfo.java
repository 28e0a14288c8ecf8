/*
 * Holds the four proxy settings read by DorsaTixUtil.getProxyInfo in final fields, with no checks
 * on any of them.
 */
package com.zallero.crowdcontrol.dorsatix.util;

/** A proxy server: host, port and optional credentials. */
public class ProxyInfo {

    private final String host;
    /**
     * getProxyInfo sets 80 when the context gives no port; username and password there may be
     * null.
     */
    private final int port;
    private final String username;
    private final String password;

    public ProxyInfo(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
