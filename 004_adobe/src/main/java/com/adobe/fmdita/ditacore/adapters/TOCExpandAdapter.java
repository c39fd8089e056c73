/*
 * Expands TOC entries that point to a map in the repository into that map's own TOC. adapt starts
 * expand with an empty set of open maps. expand rebuilds each entry's children first, then lets
 * submapPath decide whether the entry names a repository map. It loads that map through readToc
 * and expands the result with the map marked open. Child lists are changed in place on the
 * entries, while the top level comes back as a new list.
 */
package com.adobe.fmdita.ditacore.adapters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;

/**
 * Expands entries that reference a map (absolute hrefs, see {@link TOCAbsolutizeAdapter}) with the TOC
 * of that map, absolutized against it, recursively; each map is expanded once along a branch. With
 * replaceMapEntries the map entry gives way to the submap's entries; otherwise it stays and holds them
 * as its children.
 */
public class TOCExpandAdapter {

	private static final Logger log = LoggerFactory.getLogger(TOCExpandAdapter.class);

	private final Session session;
	private final boolean replaceMapEntries;

	public TOCExpandAdapter(Session session) {
		// Default mode: a map entry is replaced by the submap's entries.
		this(session, true);
	}

	public TOCExpandAdapter(Session session, boolean replaceMapEntries) {
		this.session = session;
		this.replaceMapEntries = replaceMapEntries;
	}

	public List<MapTOCEntry> adapt(List<MapTOCEntry> toc) {
		return expand(toc, new HashSet<>());
	}

	private List<MapTOCEntry> expand(List<MapTOCEntry> toc, Set<String> openMaps) {
		List<MapTOCEntry> result = new ArrayList<>();
		if (toc == null) {
			return result;
		}
		for (MapTOCEntry entry : toc) {
			// Works on a copy so the entry's own list can be cleared and refilled with the
			// expanded children.
			List<MapTOCEntry> children = expand(new ArrayList<>(entry.getEntries()), openMaps);
			entry.getEntries().clear();
			entry.getEntries().addAll(children);
			String mapPath = submapPath(entry);
			if (mapPath == null || openMaps.contains(mapPath)) {
				result.add(entry);
				continue;
			}
			List<MapTOCEntry> subToc = readToc(mapPath);
			// Only maps on the current branch are open: for a.ditamap → b.ditamap → a.ditamap the
			// inner a entry stays unexpanded, yet a sibling branch may expand a again.
			openMaps.add(mapPath);
			List<MapTOCEntry> expanded = expand(subToc, openMaps);
			openMaps.remove(mapPath);
			if (replaceMapEntries) {
				// The map entry itself, with its already expanded children, is not added; when
				// readToc returned nothing, nothing takes its place.
				result.addAll(expanded);
			} else {
				entry.getEntries().addAll(expanded);
				result.add(entry);
			}
		}
		return result;
	}

	private String submapPath(MapTOCEntry entry) {
		String scope = entry.getScope();
		if (!"ditamap".equals(entry.getFormat()) || "peer".equals(scope) || "external".equals(scope)) {
			return null;
		}
		String href = entry.getHref();
		if (href == null) {
			return null;
		}
		int hash = href.indexOf('#');
		// Drops the fragment, so "/maps/a.ditamap#t1" becomes "/maps/a.ditamap"; an href not
		// starting with "/" yields null.
		href = hash < 0 ? href : href.substring(0, hash);
		return href.startsWith("/") ? href : null;
	}

	private List<MapTOCEntry> readToc(String mapPath) {
		try {
			if (session.nodeExists(mapPath)) {
				MapDocument map = new MapDocument(session.getNode(mapPath));
				// The submap's hrefs are made absolute against its own path, so its nested map
				// entries pass the "/" test in submapPath.
				return new TOCAbsolutizeAdapter(mapPath).adapt(map.getTOC());
			}
		} catch (Exception e) {
			// A read failure is only logged and handled like a missing node: an empty TOC.
			log.debug("Could not read the TOC of {}: {}", mapPath, e.getMessage());
		}
		return new ArrayList<>();
	}
}
