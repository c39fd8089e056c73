/*
 * Converts a Reference to and from a two-field JSON object for Gson. write emits the value and the
 * enum constant name of its type, and read rebuilds the Reference from those same field names, so
 * both directions must change together.
 */
package com.adobe.fmdita.ditacore.jsonadapters;

import java.io.IOException;

import com.adobe.fmdita.ditacore.Reference;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Writes a reference as {"value": ..., "type": ...} and reads it back.
 */
public class ReferenceAdapter extends TypeAdapter<Reference> {

	@Override
	public void write(JsonWriter writer, Reference ref) throws IOException {
		if (ref == null) {
			writer.nullValue();
			return;
		}
		writer.beginObject();
		writer.name("value").value(ref.getValue());
		writer.name("type").value(ref.getType().name());
		writer.endObject();
	}

	@Override
	public Reference read(JsonReader reader) throws IOException {
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		String value = null;
		Reference.ReferenceType type = null;
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("value".equals(name)) {
				value = reader.nextString();
			} else if ("type".equals(name)) {
				// valueOf throws IllegalArgumentException for a name with no matching constant. A
				// missing "type" field leaves type null.
				type = Reference.ReferenceType.valueOf(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return new Reference(value, type);
	}
}
