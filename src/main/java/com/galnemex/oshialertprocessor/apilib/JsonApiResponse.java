/*
 * Builds an API response as a JSON object: callers add payload fields and optionally mark errors,
 * then toJson adds the error summary. A response is an error when its generic text is non-empty or
 * any declared error field is flagged.
 */
package com.galnemex.oshialertprocessor.apilib;

import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.HashMap;

public class JsonApiResponse {

	private String genericErrorText = "";
	private HashMap<String, Boolean> errorFieldMap = new HashMap<String, Boolean>();
	private JsonObject responseObject = new JsonObject();
	
	/**
	 * Each name must end in "Error", for example "nameError", and starts as false; with no names,
	 * only the generic text can mark the response as an error.
	 */
	public JsonApiResponse(String... errorFieldNames) {
		for (String errorFieldName : errorFieldNames) {
			if (!errorFieldName.endsWith("Error")) {
				throw new IllegalArgumentException("Invalid errorFieldName, must ends with \"*Error\": " + errorFieldName);
			}
			// Put each errorFieldName into the errorFieldMap, and set it to false (= not error)
			// by default.
			this.errorFieldMap.put(errorFieldName, false);
		}
	}

	public void setGenericErrorText(String genericErrorText) {
		this.genericErrorText = genericErrorText;
	}
	
	/**
	 * Only fields declared in the constructor can be flagged; an undeclared name throws instead of
	 * creating a new field.
	 */
	public void setErrorFieldError(String fieldName) {
		if (!this.errorFieldMap.containsKey(fieldName)) {
			throw new RuntimeException("Undeclared error field \"" + fieldName + "\"");
		}
		this.errorFieldMap.put(fieldName, true);
	}
	
	public boolean isError() {
		boolean isError = (this.genericErrorText.length() > 0);
		if (!isError) {
			for (Boolean isFieldError : this.errorFieldMap.values()) {
				if (isFieldError) {
					isError = true;
					break;
				}
			}
		}
		return isError;
	}
	
	public void addPayload(String name, String value) {
		this.responseObject.add(name, value);
	}

	public void addPayload(String name, int value) {
		this.responseObject.add(name, value);
	}

	public void addPayload(String name, long value) {
		this.responseObject.add(name, value);
	}

	public void addPayload(String name, boolean value) {
		this.responseObject.add(name, value);
	}

	public void addPayload(String name, float value) {
		this.responseObject.add(name, value);
	}

	public void addPayload(String name, JsonObject payloadObject) {
		this.responseObject.add(name, payloadObject);
	}

	public void addPayload(String name, JsonArray payloadArray) {
		this.responseObject.add(name, payloadArray);
	}

	/**
	 * Writes into and returns the same internal object, so later addPayload calls also change an
	 * earlier result. When there is no error, genericErrorText and the error fields are left out;
	 * otherwise every declared field is written, flagged or not.
	 */
	public JsonObject toJson() {
		boolean isError = this.isError();
		this.responseObject.add("isError", isError);
		if (isError) {
			this.responseObject.add("genericErrorText", this.genericErrorText);
			for (String key : this.errorFieldMap.keySet()) {
				boolean value = this.errorFieldMap.get(key);
				this.responseObject.add(key, value);
			}
		}
		return this.responseObject;
	}
	
}
