/*
 * Sends requests to a cloud OCR service under a configured base URL and reads its XML task replies
 * into OcrTaskResponse. Every request goes through prepareHeaders, which adds a bearer token taken
 * from a JwtCache. Every service path except download goes through getPath, which rejects an empty
 * base URL. A response from processImage or processDocument carries a task id. waitCompletion
 * polls that id through getTaskStatus until the task completes, fails or runs out of time.
 * download fetches raw bytes from a full URL.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.ocr.impl;

import com.dorsadex.util.jwt.JwtService;
import com.dorsadex.utils.net.UriUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Cloud OCR client.
 */
public class OcrClient {

    private static final Logger logger = LoggerFactory.getLogger(OcrClient.class);

    public static final String BEARER_PREFIX = "Bearer ";
    public static final String AUTHORIZATION_HEADER = "Authorization";

    public static final String OCR_CLIENT_JWT_SUBJECT = "OCR_CLIENT_JWT_SUBJECT";

    public static final String PROCESS_IMAGE_PATH = "/v1/cloud/processImage";
    public static final String SUBMIT_IMAGE_PATH = "/v1/cloud/submitImage";
    public static final String SUBMIT_PATTERN_PATH = "/v1/cloud/submitPattern";
    public static final String PROCESS_DOCUMENT_PATH = "/v1/cloud/processDocument";
    public static final String GET_TASK_STATUS = "/v1/cloud/getTaskStatus";
    public static final String DOWNLOAD = "/v1/cloud/download";

    /**
     * Status strings of OcrStatus.FAILED_STATUSES, computed once so waitCompletion can match the
     * raw status text that each poll returns.
     */
    private static final List<String> FAILED_STATUS_VALUES = OcrClientUtils.mapToImmutableList(OcrStatus.FAILED_STATUSES, OcrStatus::getStatus);

    private static final String POST_LOG_TEXT = "before POST {}";
    private static final String GET_LOG_TEXT = "before GET {}";
    static final String INTERRUPTED_WAITING_MSG = "was interrupted while waiting for getTaskStatus";
    static final String TASK_TAG_MISSING_MSG = "unexpected response from OCR: <task> element is missing";
    static final String TASK_FAILED_MSG = "OCR task has failed";
    static final String WAITING_TIMEOUT_MSG = "timeout while waiting for OCR completion";

    /**
     * Base for all service paths. getPath throws OcrException when it is null or empty, so a
     * misconfigured client fails on its first request rather than at construction.
     */
    private final String apiBaseUrl;
    /**
     * When true, processDocument sends its parameters as a GET query string instead of a multipart
     * POST body.
     */
    private final boolean useGetProcessDocumentMethod;
    private final RestTemplate restTemplate;
    private final JwtCache jwtCache;

    public OcrClient(JwtService jwtService, String apiBaseUrl, boolean useGetProcessDocumentMethod, int tokenReusePeriodMinutes) {
        // The reuse period is converted from minutes to milliseconds, so 5 becomes 300000. Tokens
        // are requested for the fixed subject OCR_CLIENT_JWT_SUBJECT.
        this.jwtCache = new JwtCache(jwtService, TimeUnit.MINUTES.toMillis(tokenReusePeriodMinutes), OCR_CLIENT_JWT_SUBJECT);
        this.restTemplate = OcrRestTemplateProvider.getInstance().getOcrRestTemplate();
        this.apiBaseUrl = apiBaseUrl;
        this.useGetProcessDocumentMethod = useGetProcessDocumentMethod;
    }

    /**
     * Blocks the calling thread, polling the task named in response until its status is COMPLETED,
     * and returns that last status response. It throws OcrException at once when response has no
     * task or id. It also throws on interruption, on a poll without a task element, on a null or
     * failed status, or on timeout.
     */
    public OcrTaskResponse waitCompletion(OcrTaskResponse response, int pollingTimeoutSeconds, int pollingIntervalSeconds) {
        if (response.getTask() == null || response.getTask().getId() == null) {
            throw new OcrException("cannot retrieve task Id from preceding processImage or processDocument");
        }

        Waiting waiting = new Waiting();
        waiting.taskId = response.getTask().getId();
        waiting.task = response.getTask();

        // The timeout is measured from here, so both sleeping and request time count against
        // pollingTimeoutSeconds.
        long start = OcrSystemFacade.currentTimeMillis();

        //wait until COMPLETED status or exception
        while (true) {
            try {
                // The sleep comes before each poll, so even a task that is already done is only
                // seen after one interval.
                OcrSystemFacade.sleep(TimeUnit.SECONDS.toMillis(pollingIntervalSeconds));
            } catch (InterruptedException e) {
                waiting.fail(INTERRUPTED_WAITING_MSG, e);
            }
            waiting.tries++;
            OcrTaskResponse statusResponse = getTaskStatus(waiting.taskId);
            if (statusResponse.getTask() == null) {
                waiting.fail(TASK_TAG_MISSING_MSG, null);
            }
            waiting.task = statusResponse.getTask();
            // Completion is checked before failure and timeout, so a task that completes on the
            // poll past the deadline is still returned.
            if (OcrStatus.COMPLETED.is(waiting.task.getStatus())) {
                return statusResponse;
            }
            // A missing status is treated like a failed one.
            if (waiting.task.getStatus() == null || FAILED_STATUS_VALUES.contains(waiting.task.getStatus())) {
                waiting.fail(TASK_FAILED_MSG, null);
            }
            // The elapsed time must be strictly greater than the limit. With a timeout of 60 and
            // an interval of 10, ignoring request time, the poll at 60 s still passes and the one
            // at 70 s throws, so the wait can overrun by up to one interval.
            if (OcrSystemFacade.currentTimeMillis() - start > TimeUnit.SECONDS.toMillis(pollingTimeoutSeconds)) {
                waiting.fail(WAITING_TIMEOUT_MSG, null);
            }
            logger.info("OCR task is not complete yet, will retry : {}", waiting);
        }
    }

    /**
     * Mutable record of the current poll. Its toString supplies the task id, last status, try
     * count and service message for log lines and exception text.
     */
    private static class Waiting {
        OcrTask task;
        String taskId;
        int tries = 0;

        /**
         * Always throws, which is why waitCompletion can call it as the last step of a branch
         * without returning.
         */
        void fail(String message, Throwable cause) {
            throw new OcrException(message + " : " + toString());
        }

        @Override
        public String toString() {
            // task is not null here because waitCompletion sets it from the initial response and
            // only replaces it after checking the new one.
            return "taskId=" + taskId + " status=" + task.getStatus() + " tries=" + tries + " message=" + task.getMessage();
        }
    }

    public OcrTaskResponse processImage(Map<String, byte[]> binaryUploads,
                                        Map<String, String> params) {
        LinkedMultiValueMap<String, Object> map = prepareParams(binaryUploads, params);

        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        // Content-Type is set after prepareHeaders because that method only sets Authorization and
        // Accept.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        String url = getPath(PROCESS_IMAGE_PATH);
        logger.debug(POST_LOG_TEXT, url);
        return restTemplate.postForEntity(url, new HttpEntity<>(map, headers), OcrTaskResponse.class).getBody();
    }

    public OcrTaskResponse submitImage(@Nullable String taskId, byte[] image) {
        LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        // The image goes in a part named "file" with the fixed filename "file.bin".
        map.add("file", OcrClientUtils.makeByteArrayResource(image, "file.bin"));

        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        // Without a task id the URL has no query string; with one, the id is added as the taskId
        // query parameter.
        String url = taskId != null ? getPath(SUBMIT_IMAGE_PATH, "taskId", taskId) : getPath(SUBMIT_IMAGE_PATH);
        logger.debug(POST_LOG_TEXT, url);
        return restTemplate.postForEntity(url, new HttpEntity<>(map, headers), OcrTaskResponse.class).getBody();
    }

    /**
     * submits a custom pattern for the given task; used together with image submit as the main api call
     */
    public OcrTaskResponse submitPattern(@Nonnull String taskId, byte[] pattern) {
        LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        map.add("pattern", OcrClientUtils.makeByteArrayResource(pattern, "pattern.bin"));

        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        String url = getPath(SUBMIT_PATTERN_PATH, "taskId", taskId);
        logger.debug(POST_LOG_TEXT, url);
        return restTemplate.postForEntity(url, new HttpEntity<>(map, headers), OcrTaskResponse.class).getBody();
    }

    /**
     * @param params - map of processDocument parameters
     * @return response
     */
    public OcrTaskResponse processDocument(Map<String, String> params) {
        // Headers are built before the branch because both the GET and POST forms need the token
        // and the XML Accept type.
        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        LinkedMultiValueMap<String, String> body = OcrClientUtils.toMultiValueMap(params);
        String url = getPath(PROCESS_DOCUMENT_PATH);

        if (useGetProcessDocumentMethod) {
            logger.debug(GET_LOG_TEXT, url);
            // each value is encoded once, "+" included, and the URI is handed on as it is
            LinkedMultiValueMap<String, String> query = new LinkedMultiValueMap<>();
            // Several values under one name each become a separate name=value pair in the query.
            body.forEach((name, values) -> values.forEach(value -> query.add(name, OcrClientUtils.encode(value))));
            URI uriForGetRequest = UriComponentsBuilder.fromUriString(url).queryParams(query).build(true).toUri();
            return restTemplate.exchange(uriForGetRequest, HttpMethod.GET, new HttpEntity<>(headers), OcrTaskResponse.class).getBody();

        }
        logger.debug(POST_LOG_TEXT, url);
        // Only the POST form gets a multipart Content-Type, since the GET form sends no body.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return restTemplate.postForEntity(url, new HttpEntity<>(body, headers), OcrTaskResponse.class).getBody();
    }

    public OcrTaskResponse getTaskStatus(@Nonnull String taskId) {
        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_XML);
        // taskId goes through the same encoding as the other query values.
        String url = getPath(GET_TASK_STATUS, "taskId", taskId);
        logger.debug(GET_LOG_TEXT, url);
        return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), OcrTaskResponse.class).getBody();
    }

    /**
     * url is used as given, not joined to apiBaseUrl. It still carries the bearer token, asks for
     * application/octet-stream and returns the raw body bytes.
     */
    public byte[] download(String url) {
        HttpHeaders headers = prepareHeaders(MediaType.APPLICATION_OCTET_STREAM);
        logger.debug(GET_LOG_TEXT, url);
        return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
    }

    /**
     * Builds the processImage multipart body by adding the binary uploads first, then each string
     * parameter. A key listed in OcrParams.MULTIPART_FOR_PROCESS_IMAGE is sent as a file part, so
     * a listed key k gets the filename k.txt. Any other key stays a plain form field.
     */
    static LinkedMultiValueMap<String, Object> prepareParams(Map<String, byte[]> binaryUploads, Map<String, String> params) {
        LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<>();
        OcrClientUtils.putAll(binaryUploads, map);

        OcrClientUtils.putMapped(map, params,
                /* use byte arrays with filenames instead of Strings for form file parameters */ (k, v) -> OcrParams.MULTIPART_FOR_PROCESS_IMAGE.contains(k)
                                                                                                   ? OcrClientUtils.makeByteArrayResource(v, k + ".txt") : v);

        return map;
    }

    /**
     * A token is fetched from jwtCache on every call, so each request carries whatever token the
     * cache holds at that moment. acceptMediaTypes become the Accept header in the order given.
     */
    private HttpHeaders prepareHeaders(MediaType... acceptMediaTypes) {
        HttpHeaders headers = new HttpHeaders();
        headers.set(AUTHORIZATION_HEADER, BEARER_PREFIX + jwtCache.getToken());
        headers.setAccept(Arrays.asList(acceptMediaTypes));
        return headers;
    }

    private String getPath(String path) {
        if (StringUtils.isEmpty(apiBaseUrl)) {
            throw new OcrException("Ocr api url is empty.");
        }
        return UriUtils.appendPath(apiBaseUrl, path);
    }

    /**
     * The value passes through OcrClientUtils.encode before being appended, while the name is
     * appended as is, giving for example "?taskId=" followed by the encoded id.
     */
    private String getPath(String path, String paramName, String paramValue) {
        return getPath(path) + "?" + paramName + "=" + OcrClientUtils.encode(paramValue);
    }
}
