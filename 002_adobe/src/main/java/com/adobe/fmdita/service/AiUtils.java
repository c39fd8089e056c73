/*
 * Converts objects to and from JSON through one shared Gson instance, and turns a flat JSON object
 * into a form-encoded request body with UTF-8 percent-encoding.
 */
package com.adobe.fmdita.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON and form encoding helpers for calls to outside services.
 */
public class AiUtils {

	private static final Gson gson = new Gson();

	public String objToJsonStr(Object obj) {
		return gson.toJson(obj);
	}

	public <T> T jsonStrToObj(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	/** Turns a JSON object into a form body, e.g. {"a":"x y","b":1} gives "a=x+y&amp;b=1". */
	public String objectToUrlEncodedString(String json) {
		// Throws when the text is not a JSON object, for example an array or a bare string.
		JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
		StringJoiner body = new StringJoiner("&");
		for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
			// Null members are dropped entirely, so {"a":null} gives an empty body rather than
			// "a=null".
			if (e.getValue() == null || e.getValue().isJsonNull()) {
				continue;
			}
			// A primitive gives its bare text, so a string loses its quotes; a nested object or
			// array is sent as its JSON text, which is still encoded.
			String value = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString();
			body.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		return body.toString();
	}
}
