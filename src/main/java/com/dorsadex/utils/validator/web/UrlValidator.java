/*
 * Checks that a URL returns usable content by fetching it with HTTP GET, retrying up to
 * maxAttemptsCount times with a two-second pause between attempts. A response counts as valid when
 * its body is non-empty and its status code is not in ERROR_CODES. Each instance keeps one
 * HttpClient for all its requests, and the result reports the outcome, the last response and the
 * number of attempts made.
 */
package com.dorsadex.utils.validator.web;

import com.dorsadex.utils.ThreadUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlValidator {

	public static final int ATTEMPTS_DELAY_MS = 2000;

	private HttpClient httpclient;

	/**
	 * Socket read timeout in milliseconds.
	 */
	public static final int READ_TIMEOUT = 150000;

	private int maxAttemptsCount;

	private static final int DEFAULT_MAX_ATTEMPTS_COUNT = 1;

	public UrlValidator() {
		this(DEFAULT_MAX_ATTEMPTS_COUNT);
	}

	/**
	 * A value of 0 or less still gives one attempt, because runValidation fetches before checking
	 * the count.
	 */
	public UrlValidator(int maxAttemptsCount) {
		httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
		httpclient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		this.maxAttemptsCount = maxAttemptsCount;
	}

	/**
	 * Only these 4xx codes fail validation; a 5xx response with a non-empty body counts as valid.
	 */
	public static final List<Integer> ERROR_CODES = Collections.unmodifiableList(Arrays.asList(400, 401, 402, 403, 404,
			405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 418, 422, 423, 424, 425, 426, 428,
			429, 431, 444, 449, 450, 499));

	private static Logger logger = LoggerFactory.getLogger(UrlValidator.class);

	public UrlValidationResult validateWithResult(String webAddress) {
		return runValidation(webAddress);
	}

	/**
	 * With maxAttemptsCount 3: attempt 1 sets step to 2 and waits, attempt 2 sets step to 3 and
	 * waits, attempt 3 sets step to 4, which exceeds 3, so it returns with 3 attempts; a valid
	 * response returns at once.
	 */
	private UrlValidationResult runValidation(String webAddress) {
		ValidationResponse response = null;
		int step = 1;
		while (true) {
			response = extract(webAddress);
			step++;
			boolean lastAttemptIsValid = validateResponse(response);

			if (lastAttemptIsValid || step > maxAttemptsCount)
				return new UrlValidationResult(lastAttemptIsValid, response, step - 1);

			waitForSomeTime(webAddress, step);
		}
	}

	private void waitForSomeTime(String webAddress, int step) {
		ThreadUtils.sleep(ATTEMPTS_DELAY_MS, webAddress + " Interrupted. Step: " + step);
	}

	/**
	 * Content is checked first, so after a failed fetch, where content stays unset, the status
	 * code is never examined.
	 */
	private boolean validateResponse(ValidationResponse response) {
		boolean valid = true;
		valid = valid && isResponseContentValid(response);
		valid = valid && isResponseCodeIsInValidCodes(response);
		return valid;
	}

	private boolean isResponseCodeIsInValidCodes(ValidationResponse response) {
		return !ERROR_CODES.contains(response.getCode());
	}

	private boolean isResponseContentValid(ValidationResponse response) {
		return response.getContent() != null && !response.getContent().equals("");
	}

	/**
	 * Each line gets a trailing newline, so the result is "" only when there are no lines at all;
	 * an IOException is logged and the lines read so far are returned.
	 */
	private String readContent(InputStream inputStream) {
		StringBuilder result = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				result.append(inputLine).append("\n");
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		return result.toString();
	}

	public ValidationResponse extract(String webAddress) {
		ValidationResponse response = new ValidationResponse();

		try {
			HttpGet httpget = new HttpGet(webAddress);
			HttpContext context = new BasicHttpContext();
			HttpResponse httpResponse = httpclient.execute(httpget, context);

			// The context holds the last request sent, so after redirects currentUrl is the final
			// address; a relative URI is prefixed with the target host.
			HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			HttpHost currentHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);

			String currentUrl = currentReq.getURI().isAbsolute() ? currentReq.getURI().toString()
					: (currentHost.toURI() + currentReq.getURI());

			String content = readContent(httpResponse.getEntity().getContent());

			response.setCode(httpResponse.getStatusLine().getStatusCode());
			response.setContent(content);
			response.setMessage(httpResponse.getStatusLine().getReasonPhrase());
			response.setUrl(currentUrl);
		} catch (Exception e) {
            logger.error("Can not read url {} {}", webAddress, e.getMessage());
		} finally {
			// Runs on success and failure alike to release expired connections held by the shared
			// client.
			httpclient.getConnectionManager().closeExpiredConnections();
		}

		return response;
	}

}
