/*
 * Post-processing step for DITA maps that fills the map's metadata with the default output presets
 * read from a JSON list, one child node per preset, and then hands on to the next step. It acts
 * only when namedoutputs is absent, so existing presets are never merged or overwritten. Any
 * repository or JSON failure becomes an ApplicationException and stops the chain.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.output.DefaultOutputPresets;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.Iterator;

import javax.jcr.Node;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * A map that has no output presets yet gets the default ones (metadata/namedoutputs, one node
 * per preset, named by its outputName).
 */
public class CORAddOutputPresets extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			// Only files with the ditamap extension get presets; every other file goes straight to
			// the next step.
			if ("ditamap".equals(FilenameUtils.getExtension(t.path))) {
				Node metadata = JcrUtils.getOrAddNode(t.session.getNode(t.path).getNode(JcrConstants.JCR_CONTENT), "metadata", JcrConstants.NT_UNSTRUCTURED);
				// The defaults are read only when namedoutputs is missing; null here means the
				// existing node is left alone.
				JSONArray presets = metadata.hasNode("namedoutputs") ? null
						: DefaultOutputPresets.readDefaultPresetsJson(t.session, DefaultOutputPresets.DEFAULT_PRESETS_JSON);
				if (presets != null) {
					Node outputs = metadata.addNode("namedoutputs", JcrConstants.NT_UNSTRUCTURED);
					for (int i = 0; i < presets.length(); i++) {
						JSONObject preset = presets.getJSONObject(i);
						String name = preset.optString("outputName");
						// A preset with a blank name is skipped, and so is a name already used
						// earlier in the list, so the first preset with a given outputName wins.
						if (StringUtils.isBlank(name) || outputs.hasNode(name)) {
							continue;
						}
						Node node = outputs.addNode(name, JcrConstants.NT_UNSTRUCTURED);
						for (Iterator<String> keys = preset.keys(); keys.hasNext();) {
							String key = keys.next();
							Object value = preset.get(key);
							// Only scalar values are copied, each stored as a string, and nested
							// objects and arrays are dropped. For example,
							// {"outputName":"pdf","enabled":true} gives node pdf with
							// outputName="pdf" and enabled="true".
							if (value instanceof String || value instanceof Number || value instanceof Boolean) {
								node.setProperty(key, String.valueOf(value));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to execute cor chain in add output presets", e);
		}
		// This call is outside the try, so errors raised by later steps are not wrapped with this
		// step's message.
		super.execute(t);
	}
}
