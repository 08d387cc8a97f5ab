/*
 * Wraps a failed web API call's HTTP status and raw response body as an IOException. getMessage
 * turns a JSON error body into "description (code)" and also fills the description and
 * responseCode fields.
 */
package com.taltelix.app.api;

import com.taltelix.util.L;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiException extends IOException {
	/**
	 * responseCode stays -1 until getMessage parses a JSON body with a usable code.
	 */
	public int statusCode, responseCode;
	public String description;
	public String response;

	public WebApiException(int statusCode, String response) {
		super();
		responseCode = -1;
		this.statusCode = statusCode;
		this.response = response;
	}

	/**
	 * Get error code and error description
	 */
	@Override
	public String getMessage() {
		// The raw response is the fallback message when the body is not JSON or lacks
		// "description" or "code". The JSONException is logged, not rethrown.
		String message = response;
		try {
			JSONObject json = new JSONObject(response);
			description = json.getString("description");
			String jsError = json.getString("code");
			// Example: {"description":"Bad token","code":"401"} gives the message "Bad token
			// (401)" and a responseCode of 401.
			responseCode = json.optInt("code");
			message = String.format("%s (%s)", description, jsError);
		} catch (JSONException e) {
			L.e(e);
		}
		return message;
	}
}
