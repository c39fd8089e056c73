package com.adobe.fmdita.ditacore.adapters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import com.adobe.fmdita.ditacore.Key;

/**
 * Turns a key space into key name to target path: the key's href without its fragment, made absolute
 * against the map that defines the key. Keys without an href are left out; external and URL targets
 * are kept as written.
 */
public class SimpleKeySpaceAdapter {

	/**
	 * Keeps the key space's iteration order. Keys whose target is null are dropped.
	 */
	public Map<String, String> adapt(Map<String, Key> keySpace) {
		Map<String, String> result = new LinkedHashMap<>();
		if (keySpace == null) {
			return result;
		}
		for (Map.Entry<String, Key> entry : keySpace.entrySet()) {
			String target = targetOf(entry.getValue());
			if (target != null) {
				result.put(entry.getKey(), target);
			}
		}
		return result;
	}

	static String targetOf(Key key) {
		// A null key, or a missing or blank href, gives null, so adapt leaves the key out.
		if (key == null || key.getHref() == null || key.getHref().trim().isEmpty()) {
			return null;
		}
		String href = key.getHref().trim();
		// A scheme such as "http:" or "mailto:" marks a URL. URLs and external targets are
		// returned with their fragment, undecoded.
		if ("external".equals(key.getScope()) || href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return href;
		}
		int hash = href.indexOf('#');
		String file = hash < 0 ? href : href.substring(0, hash);
		// An href that is only a fragment, like "#t1", names no file, so the key is left out.
		if (file.isEmpty()) {
			return null;
		}
		try {
			// Percent escapes are decoded, e.g. "my%20topic.dita" becomes "my topic.dita", and "+"
			// also becomes a space. Malformed escapes leave the file as written.
			file = URLDecoder.decode(file, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// kept as written
		}
		if (file.startsWith("/") || key.getDitamap() == null) {
			return FilenameUtils.normalize(file, true);
		}
		// With map "/content/maps/main.ditamap" and href "../topics/a.dita#t1", the result is
		// "/content/topics/a.dita". If ".." climbs above the root, normalize gives null and the
		// key is dropped.
		String folder = FilenameUtils.getFullPathNoEndSeparator(key.getDitamap());
		return FilenameUtils.normalize(folder + "/" + file, true);
	}
}
