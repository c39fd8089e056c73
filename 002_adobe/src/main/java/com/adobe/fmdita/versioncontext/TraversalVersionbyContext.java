package com.adobe.fmdita.versioncontext;

import com.adobe.fmdita.common.DependencyParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;

import org.apache.sling.api.resource.ResourceResolver;

/**
 * The version data of a baseline built from version contexts: the start files and the files
 * they refer to directly take their version by the direct context, the files reached further
 * down by the indirect one. A context picks the version carrying its label, else (LATEST) the
 * latest version, else (PICK_AUTOMATICALLY) the last version made no later than the version of
 * the file that refers to it. Each file keeps only the version picked, in the form
 * DependencyParser gives (title, kind, versions, versionHeirarchy, coPath).
 */
public class TraversalVersionbyContext {
	private final List<Node> nodes;
	private final Map<String, Object> directContext;
	private final Map<String, Object> indirectContext;

	public TraversalVersionbyContext(List<Node> nodes, Map<String, Object> directContext, Map<String, Object> indirectContext) {
		this.nodes = nodes;
		// A null context becomes empty, and an empty context picks the latest version.
		this.directContext = directContext == null ? new HashMap<>() : directContext;
		this.indirectContext = indirectContext == null ? new HashMap<>() : indirectContext;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> traverse(ResourceResolver resolver, boolean autoCreateVersion) throws Exception {
		Map<String, Object> result = new HashMap<>();
		for (Node start : nodes) {
			// all holds the parser's data for every file reached from start, by path.
			Map<String, Object> all = new DependencyParser(start).bfsTraversalWithVersions(resolver, autoCreateVersion);
			Deque<Object[]> queue = new ArrayDeque<>();
			// Each queue item is {path, direct?, date of the referring file's picked version}. A
			// start file has no parent date.
			queue.add(new Object[] { start.getPath(), Boolean.TRUE, null });
			while (!queue.isEmpty()) {
				Object[] item = queue.poll();
				String path = (String) item[0];
				Map<String, Object> itemData = (Map<String, Object>) all.get(path);
				// Paths the parser does not know are skipped. A path already in result is never
				// picked again, even from a later start file, so the first visit decides its
				// version and cycles end.
				if (itemData == null || result.containsKey(path)) {
					continue;
				}
				boolean direct = (Boolean) item[1];
				Object[] picked = pick(direct ? directContext : indirectContext, itemData, (Long) item[2]);
				Map<String, Object> data = new HashMap<>(itemData);
				Map<String, Object> versions = new LinkedHashMap<>();
				if (picked != null) {
					// A copy, so marking the pick does not change the parser's data.
					Map<String, Object> version = new HashMap<>((Map<String, Object>) picked[1]);
					if ((Boolean) picked[2]) {
						version.put(VersionContextManager.PICK_AUTOMATICALLY, true);
					}
					versions.put((String) picked[0], version);
					// The picked version must carry a refs list.
					for (String ref : (List<String>) version.get("refs")) {
						// only the start files' own references are direct
						queue.add(new Object[] { ref, path.equals(start.getPath()), version.get("date") });
					}
				}
				// A file with no version still appears, with empty versions, and its references
				// are not followed.
				data.put("versions", versions);
				result.put(path, data);
			}
		}
		return result;
	}

	/** {name, version data, picked automatically}, or null when the file has no version. */
	@SuppressWarnings("unchecked")
	private static Object[] pick(Map<String, Object> context, Map<String, Object> itemData, Long parentDate) {
		Map<String, Object> versions = (Map<String, Object>) itemData.get("versions");
		// versionHeirarchy must be present. Its order decides label matches and date ties.
		List<String> hierarchy = new ArrayList<>((List<String>) itemData.get("versionHeirarchy"));
		if (hierarchy.isEmpty()) {
			return null;
		}
		Object label = context.get(VersionContextManager.LABEL);
		if (label != null) {
			// With a label, the first version in hierarchy order carrying it wins.
			for (String name : hierarchy) {
				List<String> labels = (List<String>) ((Map<String, Object>) versions.get(name)).get("labels");
				if (labels != null && labels.contains(label.toString())) {
					return new Object[] { name, versions.get(name), false };
				}
			}
		}
		String latest = latest(hierarchy, versions, null);
		// LATEST counts only when its value is Boolean true.
		if (Boolean.TRUE.equals(context.get(VersionContextManager.LATEST))) {
			return new Object[] { latest, versions.get(latest), false };
		}
		// PICK_AUTOMATICALLY counts whenever the key is present, whatever its value.
		if (context.containsKey(VersionContextManager.PICK_AUTOMATICALLY)) {
			// Example: versions dated 10, 20 and 30 with a parent date of 25 give the one dated
			// 20. With no version at or before the parent date, the latest is used.
			String name = parentDate == null ? latest : latest(hierarchy, versions, parentDate);
			name = name == null ? latest : name;
			return new Object[] { name, versions.get(name), true };
		}
		// Also reached when a label matches no version.
		return new Object[] { latest, versions.get(latest), false };
	}

	/** The version made last, no later than until when given. */
	@SuppressWarnings("unchecked")
	private static String latest(List<String> hierarchy, Map<String, Object> versions, Long until) {
		String found = null;
		long foundDate = Long.MIN_VALUE;
		for (String name : hierarchy) {
			long date = ((Number) ((Map<String, Object>) versions.get(name)).get("date")).longValue();
			// With >=, the later entry in the hierarchy wins among equal dates. Every version must
			// have a numeric date.
			if ((until == null || date <= until) && date >= foundDate) {
				found = name;
				foundDate = date;
			}
		}
		return found;
	}
}
