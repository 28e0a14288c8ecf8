/*
 * JAXB-bound wrapper for the OCR service's XML reply: a "response" root element holding one "task"
 * element, which toString renders back as XML through OcrClientUtils.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class OcrTaskResponse {
    private OcrTask task;

    public OcrTaskResponse() {
    }

    public OcrTaskResponse(OcrTask task) {
        this.task = task;
    }

    /**
     * Null when the reply lacks a task element, which OcrClient.waitCompletion checks for.
     */
    @XmlElement(name = "task")
    public OcrTask getTask() {
        return task;
    }

    public void setTask(OcrTask task) {
        this.task = task;
    }

    @Override
    public String toString() {
        return OcrClientUtils.toXmlFragment(this, "response");
    }
}
