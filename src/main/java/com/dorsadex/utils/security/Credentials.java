package com.dorsadex.utils.security;

import java.io.Serializable;

/** The credentials of the user that a bot runs for, with the user's tenant. */
public class Credentials implements Serializable {

    /**
     * All three fields are final and set once in the constructor. The constructor accepts null for
     * any of them.
     */
    private final String username;
    private final String password;
    private final String tenantId;

    public Credentials(String username, String password, String tenantId) {
        this.username = username;
        this.password = password;
        this.tenantId = tenantId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getTenantId() {
        return tenantId;
    }
}
