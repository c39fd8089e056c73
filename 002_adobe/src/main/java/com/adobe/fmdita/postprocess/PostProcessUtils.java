package com.adobe.fmdita.postprocess;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;

/**
 * Keeps the user who last changed an asset (jcr:lastModifiedBy of its content) in
 * guideslastModifiedBy, which post-processing's own saves do not change.
 */
@Component(service = PostProcessUtils.class)
public class PostProcessUtils {

	/** keepExisting: leave a value already set. */
	public void setLastModifiedByOnNode(Session session, String path, boolean keepExisting) throws RepositoryException {
		if (!session.nodeExists(path + "/jcr:content")) {
			return;
		}
		Node content = session.getNode(path + "/jcr:content");
		// With no jcr:lastModifiedBy there is nothing to copy. With keepExisting, a copy made
		// earlier wins.
		if (!content.hasProperty("jcr:lastModifiedBy") || (keepExisting && content.hasProperty("guideslastModifiedBy"))) {
			return;
		}
		// Not saved here; the value stays in the session until it is saved.
		content.setProperty("guideslastModifiedBy", content.getProperty("jcr:lastModifiedBy").getString());
	}
}
