/*
 * Lists the files that a topic's working copy refers to. It parses the topic node and keeps
 * references whose scope is neither peer nor external and that are not key-based. Each one is
 * resolved against the topic path through ReferenceFactory.
 */
package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The non-key-based, local-scope references of the current working copy of a topic; null when
 * the path is missing or the topic cannot be read.
 */
public class TopicWorkingCopyReferences implements CustomReferences {
	private final Logger log = LoggerFactory.getLogger(getClass());
	private final String path;
	private final Session session;

	public TopicWorkingCopyReferences(String path, Session session) {
		this.path = path;
		this.session = session;
	}

	@Override
	public List<Reference> getReferences() {
		List<Reference> res = new ArrayList<>();
		try {
			// null here, rather than an empty list, tells a missing topic apart from one with no
			// references.
			if (!session.nodeExists(path)) {
				return null;
			}
			DitaDoc ditaDoc = new DitaDoc(session.getNode(path));
			ditaDoc.getReferences(element -> !element.getAttribute("scope").equals("peer")
					&& !element.getAttribute("scope").equals("external"), false).stream()
					.filter(reference -> !reference.isKeyBased())
					.forEach(reference -> {
						Reference ref = ReferenceFactory.getInstance().getReference(path, reference.getValue());
						// References that resolve to no resource path are dropped.
						if (ref.getResourcePath() != null) {
							res.add(ref);
						}
					});
		} catch (Exception e) {
			// Any failure is logged by message only and reported as null.
			log.error(e.getMessage());
			return null;
		}
		return res;
	}
}
