package com.adobe.fmdita.ditacore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import com.adobe.fmdita.common.PathUtils;

/**
 * Files that the documents of a dependency walk point to, by kind of reference: href, conref,
 * key definition, keyref and resource-only targets. Filled document by document.
 */
public class ReferenceList {

	/**
	 * Insertion order holds and duplicates are dropped, so each target appears once, where it was
	 * first seen.
	 */
	private final Set<String> hrefTargets = new LinkedHashSet<>();
	private final Set<String> conrefTargets = new LinkedHashSet<>();
	private final Set<String> keyDefTargets = new LinkedHashSet<>();
	private final Set<String> keyRefTargets = new LinkedHashSet<>();
	private final Set<String> resourceOnlyTargets = new LinkedHashSet<>();

	/** Adds the files the href and conref references of the document at docNode point to. */
	public void populateTargetLists(List<Reference> references, Node docNode) {
		for (Reference reference : references) {
			String file = reference.getResourcePath();
			// Skips same-file references such as "#t1", whose file part is empty, along with URLs
			// and mailto links.
			if (file.isEmpty() || file.contains("://") || file.startsWith("mailto:")) {
				continue;
			}
			// Only HREF and CONREF are handled here. Key targets come in through the populate
			// methods for sets.
			if (reference.getType() == Reference.ReferenceType.HREF) {
				add(hrefTargets, PathUtils.getResolvedRelativePath(docNode, file));
			} else if (reference.getType() == Reference.ReferenceType.CONREF) {
				add(conrefTargets, PathUtils.getResolvedRelativePath(docNode, file));
			}
		}
	}

	public void populateKeyDefTargets(Set<String> targets) {
		targets.forEach(t -> add(keyDefTargets, t));
	}

	public void populateKeyRefTargets(Set<String> targets) {
		targets.forEach(t -> add(keyRefTargets, t));
	}

	public void populateResourceOnlyTargets(Set<String> targets) {
		targets.forEach(t -> add(resourceOnlyTargets, t));
	}

	private static void add(Set<String> set, String path) {
		// Drops null and empty paths, such as a reference that failed to resolve.
		if (path != null && !path.isEmpty()) {
			set.add(path);
		}
	}

	public List<String> getHrefTargets() {
		// These two return copies, while the three key-target sets are returned live, so changes
		// to them alter this list.
		return new ArrayList<>(hrefTargets);
	}

	public List<String> getConrefTargets() {
		return new ArrayList<>(conrefTargets);
	}

	public Set<String> getKeyDefTargets() {
		return keyDefTargets;
	}

	public Set<String> getKeyRefTargets() {
		return keyRefTargets;
	}

	public Set<String> getResourceOnlyTargets() {
		return resourceOnlyTargets;
	}
}
