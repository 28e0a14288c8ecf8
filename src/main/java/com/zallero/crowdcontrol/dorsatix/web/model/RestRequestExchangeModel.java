/*
 * Describes a single REST exchange assembled through a fluent builder. newBuilder returns a
 * Builder, each builder method stores one field and returns the builder for chaining, and build
 * hands out the model. Any field never set stays null.
 */
package com.zallero.crowdcontrol.dorsatix.web.model;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * One request to a control tower web service: the service URL relative to the connection, the
 * method, the entity sent as T, its content and accept types, and the response type R.
 */
public class RestRequestExchangeModel<T, R> {

    private String serviceUrl;
    private HttpMethod method;
    private T entity;
    private MediaType contentType;
    private MediaType acceptType;
    private ParameterizedTypeReference<R> responseType;

    /**
     * Private, so instances come only from the builder.
     */
    private RestRequestExchangeModel() {
    }

    /**
     * Type arguments can be given explicitly, e.g. RestRequestExchangeModel.<CreateTaskDTO,
     * String>newBuilder(), or inferred from the assignment target.
     */
    public static <T, R> Builder<T, R> newBuilder() {
        return new Builder<>();
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public T getEntity() {
        return entity;
    }

    public MediaType getContentType() {
        return contentType;
    }

    public MediaType getAcceptType() {
        return acceptType;
    }

    public ParameterizedTypeReference<R> getResponseType() {
        return responseType;
    }

    public static final class Builder<T, R> {

        /**
         * The builder writes straight into this one instance, so build returns the same object on
         * every call, and setter calls after build still change a model already handed out.
         */
        private final RestRequestExchangeModel<T, R> model = new RestRequestExchangeModel<>();

        private Builder() {
        }

        public Builder<T, R> serviceUrl(String serviceUrl) {
            model.serviceUrl = serviceUrl;
            return this;
        }

        public Builder<T, R> method(HttpMethod method) {
            model.method = method;
            return this;
        }

        public Builder<T, R> entity(T entity) {
            model.entity = entity;
            return this;
        }

        public Builder<T, R> contentType(MediaType contentType) {
            model.contentType = contentType;
            return this;
        }

        public Builder<T, R> acceptType(MediaType acceptType) {
            model.acceptType = acceptType;
            return this;
        }

        /**
         * Spring's ParameterizedTypeReference keeps a generic R such as List<String> that a plain
         * Class could not express.
         */
        public Builder<T, R> responseType(ParameterizedTypeReference<R> responseType) {
            model.responseType = responseType;
            return this;
        }

        public RestRequestExchangeModel<T, R> build() {
            return model;
        }
    }
}
