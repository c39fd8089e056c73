/*
 * Gson deserializer that turns JSON back into a Reference through the ReferenceFactory singleton.
 * It accepts both the object form written by BooleanSerializer and a bare primitive, which is
 * taken as text with no source.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/** Reads a reference written by BooleanSerializer, or a plain string, through the ReferenceFactory. */
public class BooleanDeserializer implements JsonDeserializer<Reference> {
	@Override
	public Reference deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// A Java null and a JSON null both give a null Reference instead of an exception.
		if (json == null || json.isJsonNull()) {
			return null;
		}
		if (json.isJsonPrimitive()) {
			return ReferenceFactory.getInstance().getReference(null, json.getAsString());
		}
		JsonObject obj = json.getAsJsonObject();
		// A missing "source" key is passed on as null, which matches the serializer leaving the
		// key out when the source is null.
		String source = obj.has("source") ? obj.get("source").getAsString() : null;
		// "text" has no fallback: if it is absent, obj.get returns null and getAsString fails with
		// a NullPointerException.
		return ReferenceFactory.getInstance().getReference(source, obj.get("text").getAsString());
	}
}
