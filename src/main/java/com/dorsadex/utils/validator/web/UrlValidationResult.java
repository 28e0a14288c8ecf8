package com.dorsadex.utils.validator.web;

/**
 * Outcome of validating an address: whether the last attempt was valid, its response and how many
 * attempts were made.
 */
public class UrlValidationResult {

	private final boolean valid;

	private final ValidationResponse lastResponse;

	/**
	 * This counts every attempt, the last one included. lastResponse belongs to that last attempt.
	 */
	private final int attemptsCount;

	public UrlValidationResult(boolean valid, ValidationResponse lastResponse, int attemptsCount) {
		this.valid = valid;
		this.lastResponse = lastResponse;
		this.attemptsCount = attemptsCount;
	}

	public boolean isValid() {
		return valid;
	}

	public ValidationResponse getLastResponse() {
		return lastResponse;
	}

	public int getAttemptsCount() {
		return attemptsCount;
	}
}
