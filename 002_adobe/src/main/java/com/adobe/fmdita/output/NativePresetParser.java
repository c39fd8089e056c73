package com.adobe.fmdita.output;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The preset file of a native PDF project: the preset's stored settings ("preset-data", JSON),
 * completed with the paths of the files extracted for the build, written to the project's
 * presets folder.
 */
public class NativePresetParser {

	/**
	 * Pretty printing keeps the written preset file readable; it does not change the content.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private final JsonObject content;
	private String targetPresetPath;

	private NativePresetParser(JsonObject content) {
		this.content = content;
	}

	/** Starts from the preset's stored settings; settings that are not a JSON object give an empty one. */
	public static NativePresetParser getInstance(Preset preset) {
		JsonObject content = new JsonObject();
		String data = preset == null ? null : preset.getPresetData();
		if (StringUtils.isNotBlank(data)) {
			try {
				// Malformed JSON and JSON that is not an object both throw RuntimeExceptions.
				// Either way the result is an empty object.
				content = JsonParser.parseString(data).getAsJsonObject();
			} catch (RuntimeException e) {
				content = new JsonObject();
			}
		}
		// An outputType already in the stored settings wins over the preset's own type.
		if (preset != null && preset.outputType != null && !content.has("outputType")) {
			// the renderer reads what to produce from the preset file
			content.addProperty("outputType", preset.outputType.toString());
		}
		return new NativePresetParser(content);
	}

	/** Records the map being published and whether it is a single-topic build. */
	public void enrichPresetInfo(String ditaMapPath, boolean isStp, Session session) {
		// addProperty replaces any value of the same key from the stored settings.
		content.addProperty("ditaMapPath", ditaMapPath);
		content.addProperty("singleTopic", isStp);
		try {
			if (ditaMapPath != null && session != null && session.nodeExists(ditaMapPath)) {
				// Only the node name, e.g. "guide.ditamap" for "/content/dam/guide.ditamap".
				content.addProperty("ditaMapName", session.getNode(ditaMapPath).getName());
			}
		} catch (RepositoryException e) {
			// the name is left out
		}
	}

	public String getTargetPresetPath() {
		return targetPresetPath;
	}

	public void setTargetPresetPath(String targetPresetPath) {
		this.targetPresetPath = targetPresetPath;
	}

	/** A path entry, always written with forward slashes. */
	public void setPathContent(String key, String path) {
		// Example: "a\b\c.xml" is written as "a/b/c.xml". A null path is written as JSON null.
		content.addProperty(key, path == null ? null : FilenameUtils.separatorsToUnix(path));
	}

	public void setTextContent(String key, String value) {
		content.addProperty(key, value);
	}

	/** Writes the preset file at the target path. */
	public void writePreset() throws IOException {
		if (targetPresetPath == null) {
			throw new IOException("No target path set for the preset");
		}
		// Replaces any existing file at the path and creates missing parent folders.
		FileUtils.writeStringToFile(new File(targetPresetPath), GSON.toJson(content), StandardCharsets.UTF_8);
	}
}
