package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import java.util.Arrays;

import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate of the OCR client, shared by all clients: it writes multipart forms, reads the
 * XML task responses through JAXB and downloads results as bytes.
 */
public final class OcrRestTemplateProvider {

    /**
     * Created eagerly at class load: one RestTemplate is shared by every client. It is thread-safe
     * once configured.
     */
    private static final OcrRestTemplateProvider INSTANCE = new OcrRestTemplateProvider();

    /**
     * Only these three converters are registered. A request or response type that none of them
     * handles fails at call time.
     */
    private final RestTemplate ocrRestTemplate = new RestTemplate(Arrays.asList(
            new FormHttpMessageConverter(),
            new Jaxb2RootElementHttpMessageConverter(),
            new ByteArrayHttpMessageConverter()));

    private OcrRestTemplateProvider() {
    }

    public static OcrRestTemplateProvider getInstance() {
        return INSTANCE;
    }

    public RestTemplate getOcrRestTemplate() {
        return ocrRestTemplate;
    }
}
