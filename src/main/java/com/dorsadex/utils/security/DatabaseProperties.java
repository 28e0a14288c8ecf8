package com.dorsadex.utils.security;

import java.io.Serializable;

/** Where a data store is and who connects to it: the JDBC url with the user's credentials. */
public class DatabaseProperties implements Serializable {

    /**
     * The values are kept exactly as given. The example host builds one only when a url is
     * configured.
     */
    private final String username;
    private final String password;
    private final String url;

    public DatabaseProperties(String username, String password, String url) {
        this.username = username;
        this.password = password;
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getUrl() {
        return url;
    }
}
