/*
 * Checks that Gson, with ComponentDeserializer registered for Content, keeps a component's type,
 * turns its attrs into plain Java values, and rejects a component that is not a JSON object.
 */
package com.adobe.dxml.article.publish.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import io.swagger.model.ApiPageRequest;
import io.swagger.model.Content;

class ComponentDeserializerTest {

	private final Gson gson = new GsonBuilder().registerTypeAdapter(Content.class, new ComponentDeserializer()).create();

	@Test
	void componentsKeepTypeAndTypedAttributes() {
		ApiPageRequest request = gson.fromJson("{\"page\":{\"path\":\"/content/kb\",\"name\":\"a\",\"content\":["
				+ "{\"type\":\"core/text\",\"attrs\":{\"text\":\"<p>x</p>\",\"rich\":true,\"width\":3,\"paths\":[\"text\"]}},"
				+ "{\"attrs\":{}}]}}", ApiPageRequest.class);
		Content text = request.getPage().getContent().get(0);
		assertEquals("core/text", text.getType());
		assertEquals("<p>x</p>", text.getAttrs().get("text"));
		assertEquals(Boolean.TRUE, text.getAttrs().get("rich"));
		// JSON numbers arrive as Double, so 3 reads back as 3.0.
		assertEquals(3.0, text.getAttrs().get("width"));
		assertEquals(Arrays.asList("text"), text.getAttrs().get("paths"));
		// A component with no type gives null rather than failing.
		assertEquals(null, request.getPage().getContent().get(1).getType());
	}

	@Test
	void aComponentMustBeAnObject() {
		// A string in place of a component object must throw JsonParseException.
		assertThrows(JsonParseException.class, () -> gson.fromJson("[\"text\"]", Content[].class));
	}
}
