package com.adobe.fmdita.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

/**
 * Properties of the output types that generate files, and adding default presets to maps.
 */
public class OutputPresets {

	private static final Logger log = LoggerFactory.getLogger(OutputPresets.class);
	private static final Gson gson = new Gson();
	private static final String NAMED_OUTPUTS = "/jcr:content/metadata/namedoutputs";

	/**
	 * Keyed by enum. Types that are not listed give null from get().
	 */
	private static final Map<OutputType, PresetProperties> PRESETS;

	static {
		Map<OutputType, PresetProperties> map = new EnumMap<>(OutputType.class);
		map.put(OutputType.PDF, new PresetProperties(".pdf", "pdf", "PDF"));
		map.put(OutputType.HTML5, new PresetProperties(".zip", "html5", "HTML5"));
		map.put(OutputType.EPUB, new PresetProperties(".epub", "epub", "EPUB"));
		// Custom outputs use HTML5's extension, transtype and format.
		map.put(OutputType.CUSTOM, new PresetProperties(".zip", "html5", "HTML5"));
		// site pages, no file: DITA-OT runs only its dita pre-run
		map.put(OutputType.NATIVE_AEMSITE, new PresetProperties("", "dita", "NATIVE_AEMSITE"));
		// DITA topics from the publishing server's basic HTML (a folder), converted afterwards
		map.put(OutputType.DITA, new PresetProperties("", "dita", "Basic HTML"));
		PRESETS = Collections.unmodifiableMap(map);
	}

	public static Map<OutputType, PresetProperties> getPresetMapDetails() {
		return PRESETS;
	}

	public Map<OutputType, PresetProperties> getPresetsMap() {
		return PRESETS;
	}

	/**
	 * Adds the named presets of the given default presets to the map. A preset the map already has
	 * is replaced only when overwrite is "true".
	 *
	 * @param presetNames comma separated titles of the presets to add
	 */
	public void addPresetsToExistingMap(String mapPath, JSONArray defaultOutputs, String presetNames,
			String overwrite, Session session) throws RepositoryException, JSONException {
		// Names are trimmed, e.g. "PDF, HTML5" gives {"PDF", "HTML5"}. A null list throws
		// NullPointerException.
		Set<String> names = Arrays.stream(presetNames.split(",")).map(String::trim).collect(Collectors.toSet());
		boolean replace = Boolean.parseBoolean(overwrite);
		// Creates the named outputs node, and any missing parents, when the map has none yet.
		Node outputs = JcrUtils.getOrCreateByPath(mapPath + NAMED_OUTPUTS, "nt:unstructured", session);
		for (int i = 0; i < defaultOutputs.length(); i++) {
			Preset preset = gson.fromJson(defaultOutputs.getJSONObject(i).toString(), Preset.class);
			// A preset matches when its title or its name is listed.
			if (!names.contains(preset.outputTitle) && !names.contains(preset.outputName)) {
				continue;
			}
			if (outputs.hasNode(preset.outputName)) {
				if (!replace) {
					continue;
				}
				// Replacing means removing the old node, so none of the old preset's properties
				// remain.
				outputs.getNode(preset.outputName).remove();
			}
			Node outputNode = outputs.addNode(preset.outputName, "nt:unstructured");
			// A failed save is only logged. The new node stays and is saved with the rest.
			if (!preset.saveToNode(outputNode, session.getValueFactory())) {
				log.warn("Failed to add preset {} to {}", preset.outputName, mapPath);
			}
		}
		// One save for all presets. An exception before this point leaves the changes unsaved in
		// the session.
		session.save();
	}
}
