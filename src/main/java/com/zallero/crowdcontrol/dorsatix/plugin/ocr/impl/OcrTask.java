package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Function;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * JAXB binding of the {@code <task>} element of OCR API responses: its id, status, message and
 * up to three result URLs, one per export format, as attributes.
 */
public class OcrTask {

    /** Result URL getters in export format order: the i-th format's result is at the i-th URL. */
    public static final List<Function<OcrTask, String>> RESULT_URL_GETTERS = ImmutableList.of(
            OcrTask::getResultUrl, OcrTask::getResultUrl2, OcrTask::getResultUrl3);

    /**
     * A field stays null when the response lacks its attribute. There are only three URL getters,
     * so at most three export formats get a result.
     */
    private String id;
    private String status;
    private String message;
    private String resultUrl;
    private String resultUrl2;
    private String resultUrl3;

    /**
     * JAXB fills each attribute through its getter and setter pair.
     */
    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute(name = "status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @XmlAttribute(name = "message")
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @XmlAttribute(name = "resultUrl")
    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    @XmlAttribute(name = "resultUrl2")
    public String getResultUrl2() {
        return resultUrl2;
    }

    public void setResultUrl2(String resultUrl2) {
        this.resultUrl2 = resultUrl2;
    }

    @XmlAttribute(name = "resultUrl3")
    public String getResultUrl3() {
        return resultUrl3;
    }

    public void setResultUrl3(String resultUrl3) {
        this.resultUrl3 = resultUrl3;
    }
}
