package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

/** A failure of the OCR API or of waiting for it. */
public class OcrException extends RuntimeException {

    public OcrException(String message) {
        // Unchecked, so it passes through plugin code without being declared.
        super(message);
    }
}
