/*
 * Gson serializer that writes a Reference as a JSON object, so that its source as well as its text
 * survive the round trip.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Writes a reference as {"source": ..., "text": ...}; BooleanDeserializer reads it back. */
public class BooleanSerializer implements JsonSerializer<Reference> {
	@Override
	public JsonElement serialize(Reference src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject obj = new JsonObject();
		// The "source" key is left out instead of being written as null; a reference with no
		// source becomes {"text": "..."}.
		if (src.getSource() != null) {
			obj.addProperty("source", src.getSource());
		}
		obj.addProperty("text", src.getString());
		return obj;
	}
}
