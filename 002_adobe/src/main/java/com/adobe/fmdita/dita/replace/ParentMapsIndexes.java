package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.uuid.Reference;

import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;

/** Reads a parent-maps index property of a document's content; empty when absent. */
final class ParentMapsIndexes {

	private ParentMapsIndexes() {
	}

	static Set<String> read(Reference ref, Session session, String property) {
		Set<String> result = new HashSet<>();
		try {
			// A reference that resolves to no node gives an empty set.
			Node node = ref.getNode(session);
			if (node != null && node.hasProperty("jcr:content/" + property)) {
				// A single-valued property makes getValues throw. The exception is caught below,
				// giving an empty set.
				for (Value v : node.getProperty("jcr:content/" + property).getValues()) {
					result.add(v.getString());
				}
			}
		} catch (Exception e) {
			// unreadable index: no parents known
		}
		return result;
	}
}
