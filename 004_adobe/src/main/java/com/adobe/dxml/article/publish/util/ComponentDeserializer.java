/*
 * Gson calls deserialize for each Content it reads. The object's type string and each attrs entry
 * are copied into a new Content, and every attribute value passes through toValue, which recurses
 * through arrays and objects. Parts that are missing or have the wrong shape are skipped without
 * an error.
 */
package com.adobe.dxml.article.publish.util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import io.swagger.model.Content;

/**
 * Reads a component as {"type": resource type, "attrs": {name: value}}. Values become Boolean,
 * Double or String; arrays become lists and objects maps of the same.
 */
public class ComponentDeserializer implements JsonDeserializer<Content> {

	@Override
	public Content deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		// Anything but a JSON object fails the parse, JSON null included.
		if (json == null || !json.isJsonObject()) {
			throw new JsonParseException("A component must be a JSON object");
		}
		JsonObject object = json.getAsJsonObject();
		Content content = new Content();
		JsonElement type = object.get("type");
		// A type that is not a primitive leaves the type unset; a number or boolean is taken as
		// its text, e.g. 5 gives "5".
		if (type != null && type.isJsonPrimitive()) {
			content.setType(type.getAsString());
		}
		JsonElement attrs = object.get("attrs");
		// When attrs is absent or not an object, putAttrsItem is never called.
		if (attrs != null && attrs.isJsonObject()) {
			for (Map.Entry<String, JsonElement> entry : attrs.getAsJsonObject().entrySet()) {
				// Entries are added in the JSON object's order; a JSON null value is passed on as
				// Java null.
				content.putAttrsItem(entry.getKey(), toValue(entry.getValue()));
			}
		}
		return content;
	}

	private static Object toValue(JsonElement element) {
		// JSON null becomes Java null, at any depth inside lists and maps too.
		if (element == null || element.isJsonNull()) {
			return null;
		}
		if (element.isJsonArray()) {
			List<Object> list = new ArrayList<>();
			for (JsonElement item : (JsonArray) element) {
				list.add(toValue(item));
			}
			return list;
		}
		if (element.isJsonObject()) {
			// LinkedHashMap keeps nested keys in document order.
			Map<String, Object> map = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				map.put(entry.getKey(), toValue(entry.getValue()));
			}
			return map;
		}
		JsonPrimitive primitive = element.getAsJsonPrimitive();
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isNumber()) {
			// Every number becomes a Double, so 3 reads as 3.0 and integers beyond 2^53 lose
			// precision.
			return primitive.getAsDouble();
		}
		// The only primitive left here is a string, returned as it stands.
		return primitive.getAsString();
	}
}
