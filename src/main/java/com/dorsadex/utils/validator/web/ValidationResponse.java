package com.dorsadex.utils.validator.web;

/**
 * What one request to the validated address gave; fields stay unset when the request failed.
 */
public class ValidationResponse {

	/**
	 * code stays 0 when no response arrived, since an int field defaults to 0. The string fields
	 * stay null.
	 */
	private int code;

	private String content;

	private String message;

	private String url;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
