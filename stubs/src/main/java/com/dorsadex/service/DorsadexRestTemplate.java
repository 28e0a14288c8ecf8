// Stand-in for the REST template type of the maker's cached REST templates factory
// (com.dorsadex.service): a small working replacement over Spring's RestTemplate.
package com.dorsadex.service;

import com.dorsadex.utils.security.Credentials;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.dorsatix.web.model.RestRequestExchangeModel;

import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Sends requests to one connection's host and context path, as its user (basic authorization)
 * with its access and secret keys. A 4xx or 5xx answer throws Spring's HttpClientErrorException or
 * HttpServerErrorException.
 */
public class DorsadexRestTemplate {

    public static final String ACCESS_KEY_HEADER = "X-Dorsadex-Access-Key";
    public static final String SECRET_KEY_HEADER = "X-Dorsadex-Secret-Key";

    private final WebServiceConnectionProperties connection;
    private final RestTemplate restTemplate = new RestTemplate();

    public DorsadexRestTemplate(WebServiceConnectionProperties connection) {
        this.connection = connection;
    }

    public <T, R> ResponseEntity<R> exchange(RestRequestExchangeModel<T, R> model) {
        HttpHeaders headers = new HttpHeaders();
        if (model.getContentType() != null) {
            headers.setContentType(model.getContentType());
        }
        if (model.getAcceptType() != null) {
            headers.setAccept(Collections.singletonList(model.getAcceptType()));
        }
        Credentials credentials = connection.getCredentials();
        if (credentials != null && credentials.getUsername() != null && credentials.getPassword() != null) {
            headers.setBasicAuth(credentials.getUsername(), credentials.getPassword());
        }
        if (connection.getAccessKey() != null) {
            headers.set(ACCESS_KEY_HEADER, connection.getAccessKey());
        }
        if (connection.getSecretKey() != null) {
            headers.set(SECRET_KEY_HEADER, connection.getSecretKey());
        }
        String url = connection.getHost() + (connection.getContextPath() == null ? "" : connection.getContextPath())
                + model.getServiceUrl();
        return restTemplate.exchange(url, model.getMethod(), new HttpEntity<>(model.getEntity(), headers),
                model.getResponseType());
    }
}
