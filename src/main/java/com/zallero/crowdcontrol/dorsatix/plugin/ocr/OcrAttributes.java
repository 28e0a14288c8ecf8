package com.zallero.crowdcontrol.dorsatix.plugin.ocr;

import com.dorsadex.bot.execution.api.v1.utils.OcrParams;
import com.google.common.base.CaseFormat;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attributes of {@code <ocr>}: API parameter attributes, which are passed to the OCR API under
 * their parameter names, and the plugin's own settings.
 */
public final class OcrAttributes {

    private OcrAttributes() {
    }

    /**
     * Attribute name to API parameter name, for each string parameter except taskId, which the
     * plugin sets itself. Attribute names are the parameter names in kebab case, so exportFormat is
     * export-format and xml:writeRecognitionVariants is xml-write-recognition-variants.
     */
    public static final Map<String, String> ATTRS_TO_PARAMS = OcrParams.STRING_PARAMS.stream()
            .filter(param -> !OcrParams.TASK_ID.equals(param))
            .collect(ImmutableMap.toImmutableMap(
                    param -> CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_HYPHEN, param).replace(':', '-'),
                    param -> param));

    /**
     * Key set of an immutable map, so it cannot change and holds each name once. Two parameters
     * with the same kebab form would make building the map throw when the class loads.
     */
    public static final Set<String> API_PARAM_ATTRS = ATTRS_TO_PARAMS.keySet();

    /**
     * Names of two more attributes, in the same kebab-case form as the API parameter attributes.
     */
    public static final String ORIGINAL_TEXT_ATTR = "original-text";
    public static final String DICTIONARY_ATTR = "dictionary";

    /** Settings of the plugin itself, read by OcrPlugin.setContext; not sent to the API. */
    public static final List<String> NON_PARAM_ATTRS = ImmutableList.of(
            "api-base-url",
            "completion-polling-timeout-seconds",
            "completion-polling-interval-seconds",
            "use-get-process-document-method");
}
