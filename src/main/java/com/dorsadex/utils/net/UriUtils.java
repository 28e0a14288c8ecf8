package com.dorsadex.utils.net;

public final class UriUtils {

    private UriUtils() {
    }

    /** Joins a base URL and a path with exactly one slash between them. */
    public static String appendPath(String baseUrl, String path) {
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return path.startsWith("/") ? base + path : base + "/" + path;
    }
}
