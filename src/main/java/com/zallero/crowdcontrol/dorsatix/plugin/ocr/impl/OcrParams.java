package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

import static com.dorsadex.bot.execution.api.v1.utils.OcrParams.*;

/**
 * Groups of OCR API parameters, built from the parameter names of the v1 OcrParams, which
 * re-exports these sets.
 */
public final class OcrParams {

    private OcrParams() {
    }

    /**
     * Every parameter the client knows; the sets below are subsets of it. STRING_PARAMS is the 30
     * listed names minus FILE and PATTERN. copyOf freezes that difference, which Sets.difference
     * gives only as a live view. A name added here and not to BINARY_MULTIPART_PARAMS becomes a
     * string parameter.
     */
    public static final Set<String> ALL_PARAMS = ImmutableSet.of(
            FILE, CORRECT_SKEW, EXPORT_FORMAT, XML_WRITE_RECOGNITION_VARIANTS, DETECT_LANGUAGE,
            LOW_RESOLUTION_MODE, PROFILE, LANGUAGE, ENGINE, CORRECT_ORIENTATION, CUSTOM_REGIONS,
            SKIP_PREPROCESSING, USE_ONLY_CUSTOM_REGIONS, USE_WORDS_FROM_DICTIONARY_ONLY, DICTIONARY,
            ALPHABET_EXTENSION, PATTERN, ALLOWED_REGION_TYPES, CUSTOM_ALPHABET,
            SKIP_TEXT_LAYER_EXTRACTION, ORIGINAL_TEXT, REMOVE_NOISE_MODELS, REMOVE_GARBAGE_SIZE, DEBUG,
            USE_DEFAULT_PATTERN, DISCARD_COLOR_IMAGE, ENHANCE_LOCAL_CONTRAST, PRIORITY, TIMEOUT, TASK_ID);

    /** Uploaded as binary multipart parts: the image and the pattern. */
    public static final Set<String> BINARY_MULTIPART_PARAMS = ImmutableSet.of(FILE, PATTERN);

    /** Given as strings but sent to processImage as text file parts, since they can be long. */
    public static final Set<String> MULTIPART_FOR_PROCESS_IMAGE = ImmutableSet.of(ORIGINAL_TEXT, CUSTOM_REGIONS);

    /** Accepted by processImage only, so not for documents of several images. */
    public static final Set<String> PROCESS_IMAGE_ONLY = ImmutableSet.of(ORIGINAL_TEXT, DICTIONARY);

    /** Parameters given as strings: all but the binary ones. */
    public static final Set<String> STRING_PARAMS = ImmutableSet.copyOf(Sets.difference(ALL_PARAMS, BINARY_MULTIPART_PARAMS));
}
