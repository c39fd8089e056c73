package com.adobe.fmdita.ditacore.adapters;

import java.util.List;

import org.apache.commons.io.FilenameUtils;

import com.adobe.fmdita.ditacore.MapTOCEntry;

/**
 * Makes the hrefs of TOC entries (and their children) absolute against the folder of the map. Peer and
 * external entries, URLs and absolute paths keep their href; the fragment is kept.
 */
public class TOCAbsolutizeAdapter {

	private final String mapPath;

	public TOCAbsolutizeAdapter(String mapPath) {
		this.mapPath = mapPath;
	}

	/**
	 * Changes the entries in place and recurses into their children. It returns the same list, or
	 * null for null.
	 */
	public List<MapTOCEntry> adapt(List<MapTOCEntry> toc) {
		if (toc != null) {
			for (MapTOCEntry entry : toc) {
				entry.setHref(absolutize(entry));
				adapt(entry.getEntries());
			}
		}
		return toc;
	}

	private String absolutize(MapTOCEntry entry) {
		String href = entry.getHref();
		String scope = entry.getScope();
		// These hrefs, including fragment-only ones, already point somewhere without the map's
		// folder.
		if (href == null || href.isEmpty() || href.startsWith("/") || href.startsWith("#")
				|| "peer".equals(scope) || "external".equals(scope) || href.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return href;
		}
		// With map "/content/maps/main.ditamap" and href "topics/a.dita#t1", the result is
		// "/content/maps/topics/a.dita#t1".
		String folder = FilenameUtils.getFullPathNoEndSeparator(mapPath);
		String normalized = FilenameUtils.normalize(folder + "/" + href, true);
		// When ".." climbs above the root, normalize gives null, and the href stays as written.
		return normalized == null ? href : normalized;
	}
}
