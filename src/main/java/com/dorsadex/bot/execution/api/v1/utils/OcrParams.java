package com.dorsadex.bot.execution.api.v1.utils;

import java.util.Set;

public final class OcrParams {

    private OcrParams() {

    }

    public static final String FILE = "file";
    public static final String CORRECT_SKEW = "correctSkew";

    public static final String EXPORT_FORMAT = "exportFormat";

    /**
     * The "xml:" prefix is part of the key and must be kept as written.
     */
    public static final String XML_WRITE_RECOGNITION_VARIANTS = "xml:writeRecognitionVariants";

    public static final String DETECT_LANGUAGE = "detectLanguage";

    public static final String LOW_RESOLUTION_MODE = "lowResolutionMode";

    public static final String PROFILE = "profile";

    public static final String LANGUAGE = "language";

    public static final String ENGINE = "engine";

    public static final String CORRECT_ORIENTATION = "correctOrientation";

    public static final String CUSTOM_REGIONS = "customRegions";

    /**
     * Skip preprocessing phase. Warning! This might cause selected features not working.
     */
    public static final String SKIP_PREPROCESSING = "skipPreprocessing";

    /**
     * Not use automatic layout detection and recognize only customRegions:
     */
    public static final String USE_ONLY_CUSTOM_REGIONS = "useOnlyCustomRegions";

    /**
     * Ignore all symbols not found in a dictionary:
     */
    public static final String USE_WORDS_FROM_DICTIONARY_ONLY = "useWordsFromDictionaryOnly";

    /**
     * If automatic language detection does not perform well enough but the result language is known in advance, then customDictionaries
     * could be specified as dict1,dict2,...,dictN
     */
    public static final String DICTIONARY = "dictionary";

    /**
     * Allows characters which are out of alphabet to be recognized. Note: in most cases they will not be recognized correctly, but sometimes
     * can be recognized correctly if they are supported by some dictionary.
     */
    public static final String ALPHABET_EXTENSION = "alphabetExtension";

    /**
     * Allows to apply restriction on character array for automatically detected text areas.
     */
    public static final String PATTERN = "pattern";

    /**
     * Allows to apply restriction on allowed types of regions (TEXT, IMAGE, TABLE). If this parameter is specified only regions of specified
     * types will be returned. By default all types of the regions are allowed
     */
    public static final String ALLOWED_REGION_TYPES = "allowedRegionTypes";

    /**
     * Use custom alphabet
     */
    public static final String CUSTOM_ALPHABET = "customAlphabet";

    /**
     * Do not extract text layer from PDF or MS Office documents and process a document as an image
     */
    public static final String SKIP_TEXT_LAYER_EXTRACTION = "skipTextLayerExtraction";

    /**
     * Use specific original text
     */
    public static final String ORIGINAL_TEXT = "originalText";

    /**
     * Disable noise remove models
     */
    public static final String REMOVE_NOISE_MODELS = "removeNoiseModels";
    
    public static final String REMOVE_GARBAGE_SIZE = "removeGarbageSize";

    public static final String DEBUG = "debug";

    /**
     * Use default pattern for Automatic Recognition recognition language
     */
    public static final String USE_DEFAULT_PATTERN = "useDefaultPattern";

    /**
     * Discard color image during pre-processing. At least one non-body text should be configured in document processing suite for this to
     * work as expected.
     */
    public static final String DISCARD_COLOR_IMAGE = "discardColorImage";

    /**
     * Enhance local image contrast to highlight low contrast regions
     */
    public static final String ENHANCE_LOCAL_CONTRAST = "enhanceLocalContrast";

    /**
     * This parameter is used to set priority to current task in queue. Possible values: <code>0 for lowest priority</code>
     * <code>1 for normal priority</code>
     * <code>2 for high priority</code>
     */
    public static final String PRIORITY = "priority";

    /**
     * This parameter can be used to set time out in milliseconds for the specific task.
     */
    public static final String TIMEOUT = "timeout";

    public static final String TASK_ID = "taskId";

    /**
     * The parameter sets are shared with the OCR implementation class rather than copied, so both
     * always agree.
     */
    public static final Set<String> ALL_PARAMS = com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrParams.ALL_PARAMS;

    public static final Set<String> BINARY_MULTIPART_PARAMS = com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrParams.BINARY_MULTIPART_PARAMS;

    public static final Set<String> MULTIPART_FOR_PROCESS_IMAGE = com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrParams.MULTIPART_FOR_PROCESS_IMAGE;

    public static final Set<String> PROCESS_IMAGE_ONLY = com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrParams.PROCESS_IMAGE_ONLY;

    public static final Set<String> STRING_PARAMS = com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrParams.STRING_PARAMS;
}
