/*
 * Runs one OCR job for a scraper node. It builds a client from scraper-context settings and
 * attributes, then runs the nested image and pattern plugins, which hand their bytes back through
 * submitImageLazily and setPattern. A single image goes out in one processImage upload. Several
 * images are chained into one task by repeated submits, then finished with processDocument. In
 * both cases the plugin polls until the task completes, downloads one result per export format,
 * and returns the results wrapped in a NodeVariable. The client, image, pattern and submitResponse
 * fields are per-instance state, so an instance may execute only once.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.ocr;

import com.zallero.crowdcontrol.dorsatix.plugin.MachinePlugin;
import com.zallero.crowdcontrol.dorsatix.plugin.PluginExecutionLoggable;
import com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrClient;
import com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrException;
import com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrPluginConfig;
import com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrTask;
import com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl.OcrTaskResponse;
import com.zallero.crowdcontrol.dorsatix.util.DorsaTixUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.dorsadex.util.jwt.JwtService;
import com.dorsadex.utils.test.ContractUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.dorsatix.runtime.Scraper;
import org.dorsatix.runtime.ScraperContext;
import org.dorsatix.runtime.processors.DorsaTixPlugin;
import org.dorsatix.runtime.variables.NodeVariable;
import org.dorsatix.runtime.variables.Variable;

/**
 * <ocr> plugin execution. Logic related to API client creation, API params
 * parsing and third party interactions are delegated to corresponding classes
 * in impl package.
 */
@MachinePlugin
public class OcrPlugin extends DorsaTixPlugin implements PluginExecutionLoggable {

	private static final Logger logger = LoggerFactory.getLogger(OcrPlugin.class);

	private static final String OCR_PLUGIN = "ocr";
	public static final String[] EMPTY_STRING_ARRAY = new String[0];
	public static final String MISSING_IMAGE_MSG = "an image should have been passed"
			+ " for OCR using <ocr-image> plugin, but it was not";
	public static final String TWICE_EVAL_MSG = "<ocr> instance unexpectedly appears to be evaluated twice";
	public static final String MISSING_TASK_ID_MSG = "previous response unexpectedly does not have <task>: %s";

	public static final List<String> VALID_ATTRIBUTES = ImmutableList.<String> builder()
			.addAll(OcrAttributes.API_PARAM_ATTRS)
			.addAll(OcrAttributes.NON_PARAM_ATTRS)
			.build();

	private OcrClient client;
	private OcrPluginConfig config;
	/**
	 * Counts executions; the first check in executePlugin requires it to be zero on entry, which
	 * enforces single use.
	 */
	private int executeTimes;
	/**
	 * Holds the newest image that has not yet been sent to the API.
	 */
	private byte[] image;
	private byte[] pattern;
	/**
	 * Response of the latest chained submit; it stays null while only one image has arrived, which
	 * selects the single-image path.
	 */
	private OcrTaskResponse submitResponse;

	@Override
	public String getName() {
		return OCR_PLUGIN;
	}

	@Override
	public String[] getValidAttributes() {
		// Passing an empty array makes toArray allocate a new array of the right size on each
		// call.
		return VALID_ATTRIBUTES.toArray(EMPTY_STRING_ARRAY);
	}

	@Override
	public Class[] getDependantProcessors() {
		return new Class[] {
				OcrImagePlugin.class,
				OcrPatternPlugin.class
		};
	}

	@Override
	public Variable executePlugin(Scraper scraper, ScraperContext context) {
		Instant start = Instant.now();
		logger.debug("<ocr> plugin: begin");
		try {
			// The post-increment compares the old value, so a first call passes and every later
			// call fails with TWICE_EVAL_MSG.
			ContractUtils.assertState(executeTimes++ == 0, TWICE_EVAL_MSG);
			setContext(getAttributes(), scraper);
			Map<String, String> params = convertAttributesToParameters(scraper);
			// the client must be set before executeBody, since nested
			// plugins submit images through it
			executeBody(scraper, context);
			// The nested body must have supplied at least one image through submitImageLazily.
			ContractUtils.assertState(image != null, MISSING_IMAGE_MSG);

			OcrResult result;
			// A non-null submitResponse means two or more images arrived; the last one is still
			// held in image and is sent inside processDocument.
			if (submitResponse != null) {
				result = processDocument(config, client, image, pattern, params, submitResponse);
			} else {
				result = processImage(config, client, image, pattern, params);
			}
			logger.debug("<ocr> plugin: complete");
			logPluginSuccessExecution(context, start);
			return new NodeVariable(result);
		} catch (RuntimeException e) {
			logPluginFailExecution(context, start);
			logger.error("<ocr> plugin: fail: " + e.getMessage());
			throw e;
		}
	}

	/**
	 * Load plugin settings from global scraper context and from
	 * {@code attributes} map, and use settings and context to initialize plugin
	 * fields.
	 */
	private void setContext(Map<String, String> attributes, Scraper scraper) {
		Integer poolingInterval = DorsaTixUtil.getTypedPropertyValue(
				scraper.getContext(),
				"ocrPoolingInterval");
		Integer timeoutInterval = DorsaTixUtil.getTypedPropertyValue(
				scraper.getContext(),
				"ocrTimeoutInterval");
		// The context values are passed as the fallbacks for the two polling attributes; note that
		// timeout is the first constructor argument and interval the second.
		config = new OcrPluginConfig(
				evaluateAttributeAsInteger("completion-polling-timeout-seconds", timeoutInterval, scraper),
				evaluateAttributeAsInteger("completion-polling-interval-seconds", poolingInterval, scraper));

		// An explicit api-base-url attribute takes precedence over the ocrApiUrl context property.
		String baseApiUrl = attributes.containsKey("api-base-url")
				? evaluateAttribute("api-base-url", scraper)
				: DorsaTixUtil.getTypedPropertyValue(scraper.getContext(), "ocrApiUrl");
		JwtService jwtService = DorsaTixUtil.getTypedPropertyValue(scraper.getContext(), "jwtService");
		Integer tokenReusePeriod = DorsaTixUtil
				.getTypedPropertyValue(scraper.getContext(), "jwtTokenReusePeriod");

		boolean useGetProcessDocumentMethod = evaluateAttributeAsBoolean(
				"use-get-process-document-method", false, scraper);

		client = new OcrClient(jwtService, baseApiUrl, useGetProcessDocumentMethod, tokenReusePeriod);
	}

	/**
	 * Each image is held back until the next one arrives, so the newest is always unsent. With
	 * images A, B, C: A is stored; B sends A with a null task id and keeps B; C sends B to A's
	 * task and keeps C; C is then sent by processDocument.
	 */
	void submitImageLazily(byte[] image) {
		if (this.image != null) {
			submitResponse = submitImage(client, this.image, submitResponse);
			validateResponse(submitResponse, "submitImage");
		}
		// This assignment must come after the submit above, or the previous image would be
		// overwritten before it was sent.
		this.image = image;
	}

	public void setPattern(byte[] pattern) {
		this.pattern = pattern;
	}

	/**
	 * Convert {@code <ocr>} API params attributes to API parameters.
	 * 
	 * @param scraper dorsatix scraper instance
	 * 
	 * @return API params map
	 */
	Map<String, String> convertAttributesToParameters(Scraper scraper) {
		// Only attributes in API_PARAM_ATTRS are kept, renamed through ATTRS_TO_PARAMS and
		// evaluated; insertion order follows getAttributes. The map stays mutable because
		// processDocument later adds taskId.
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, String> entry : getAttributes().entrySet()) {
			if (OcrAttributes.API_PARAM_ATTRS.contains(entry.getKey())) {
				result.put(
						OcrAttributes.ATTRS_TO_PARAMS.get(entry.getKey()),
						evaluateAttribute(entry.getKey(), scraper));
			}
		}
		return result;
	}

	private static OcrResult processImage(
			OcrPluginConfig config,
			OcrClient client, byte[] image, byte[] pattern, Map<String, String> params) {
		String[] exportFormats = extractExportFormats(params);
		Map<String, byte[]> binaryUploads = Maps.newHashMap();
		binaryUploads.put("file", image);
		// The pattern is optional and is uploaded under the "pattern" key only when a pattern
		// plugin set it.
		if (pattern != null) {
			binaryUploads.put("pattern", pattern);
		}
		OcrTaskResponse uploadResponse = client.processImage(binaryUploads, params);
		validateResponse(uploadResponse, "processImage");
		return downloadResults(config, client, exportFormats, uploadResponse);
	}

	private static void validateResponse(OcrTaskResponse response, String resource) {
		// A null response, a missing task or a null id all count as missing and raise an
		// OcrException.
		if (getTaskId(response) == null) {
			throw new OcrException("response to " + resource + " is missing taskId: " + response);
		}
	}

	/**
	 * Call OCR API Document Recognition method: submits the last image and the
	 * optional pattern to the existing task, then processes the document.
	 * 
	 * @param config client configuration
	 * @param client client instance
	 * @param image last image to submit
	 * @param pattern optional pattern image
	 * @param params API parameters retrieved from the plugin attributes
	 * @param prevResponse result of "submit-image" call, must not be null
	 * 
	 * @return OCR result
	 */
	private static OcrResult processDocument(
			OcrPluginConfig config, OcrClient client, byte[] image, byte[] pattern,
			Map<String, String> params, OcrTaskResponse prevResponse) {
		String taskId = getTaskId(prevResponse);
		ContractUtils.assertState(taskId != null, MISSING_TASK_ID_MSG, prevResponse);
		// The originalText and dictionary parameters are rejected on the multi-image path.
		validateProcessDocumentParams(params);
		// Export formats are read before taskId is added to params.
		String[] exportFormats = extractExportFormats(params);
		submitImage(client, image, prevResponse);
		if (pattern != null) {
			client.submitPattern(Objects.requireNonNull(taskId), pattern);
		}
		// The task id from the chained submits ties processDocument to the images already
		// uploaded.
		params.put("taskId", taskId);
		OcrTaskResponse documentResponse = client.processDocument(params);
		return downloadResults(config, client, exportFormats, documentResponse);
	}
		
	private static void validateProcessDocumentParams(Map<String, String> params) {
		String msg = "%s is not supported for multiple input images";
		ContractUtils.assertArgument(!params.containsKey("originalText"),
				msg, OcrAttributes.ORIGINAL_TEXT_ATTR);
		ContractUtils.assertArgument(!params.containsKey("dictionary"),
				msg, OcrAttributes.DICTIONARY_ATTR);
	}

	private static OcrTaskResponse submitImage(OcrClient client, byte[] image, OcrTaskResponse prevResponse) {
		// NOTE this method is applied to chains of submits, therefore has no validation semantics
		return client.submitImage(getTaskId(prevResponse), image);
	}

	/** Wait completion and download */
	private static OcrResult downloadResults(
			OcrPluginConfig config,
			OcrClient client,
			String[] exportFormats, OcrTaskResponse taskResponse) {
		OcrTaskResponse completedResponse = client.waitCompletion(
				taskResponse, config.getCompletionPollingTimeoutSeconds(),
				config.getCompletionPollingIntervalSeconds());

		// The format at position i is fetched through the i-th URL getter, so the order of formats
		// in the attribute decides which key each download lands under. A LinkedHashMap keeps that
		// order.
		Map<String, byte[]> results = new LinkedHashMap<>(exportFormats.length);
		for (int i = 0; i < exportFormats.length; i++) {
			results.put(
					exportFormats[i],
					client.download(OcrTask.RESULT_URL_GETTERS.get(i).apply(completedResponse.getTask())));
		}

		return makeOcrResult(completedResponse, results);
	}

	private static OcrResult makeOcrResult(OcrTaskResponse response, Map<String, byte[]> results) {
		OcrResult result = new OcrResult();
		result.copy(response.getTask());
		// Callers receive a read-only view of the downloads.
		result.setResults(Collections.unmodifiableMap(results));
		return result;
	}

	private static String[] extractExportFormats(Map<String, String> params) {
		// A missing exportFormat yields {"txt"}; "pdf,docx" yields two formats; four
		// comma-separated values fail the upper bound.
		String[] exportFormats = params.getOrDefault("exportFormat", "txt").split(",");
		ContractUtils.assertArgument(1 <= exportFormats.length, "at least 1 export format should be specified");
		ContractUtils.assertArgument(exportFormats.length <= 3, "no more than 3 export formats can be specified");
		return exportFormats;
	}

	private static String getTaskId(OcrTaskResponse response) {
		// Returns null rather than throwing when the response or its task is absent;
		// validateResponse and processDocument rely on this.
		return response != null && response.getTask() != null ? response.getTask().getId() : null;
	}

}
