/*
 * Holds a target path and the documents that refer to it, plus a Gson serializer that writes them
 * as one JSON object.
 */
package com.adobe.fmdita.link;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.List;

/** The documents (refs) that link to path: a file, or "file#element" for conrefs. */
public class BackwardRefModel {
	private String path;
	/**
	 * Starts empty, so a default-constructed model serializes "refs" as an empty array.
	 */
	private List<String> refs = new ArrayList<>();

	public BackwardRefModel() {
	}

	public BackwardRefModel(String path, List<String> refs) {
		this.path = path;
		this.refs = refs;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public List<String> getRefs() {
		return refs;
	}

	public void setRefs(List<String> refs) {
		this.refs = refs;
	}

	/** Writes {"path": ..., "refs": [...]}. */
	public static JsonSerializer<BackwardRefModel> getSerializer() {
		return (src, type, context) -> {
			JsonObject obj = new JsonObject();
			obj.addProperty("path", src.getPath());
			JsonArray arr = new JsonArray();
			// A null list is written as an empty array, so "refs" is always an array.
			if (src.getRefs() != null) {
				src.getRefs().forEach(arr::add);
			}
			obj.add("refs", arr);
			return obj;
		};
	}
}
