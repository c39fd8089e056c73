package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts references into path references: a UUID becomes the path of the asset holding it,
 * written (toString) relative to the folder of the source document when there is one.
 */
public class PathConverter implements ReferenceVisitor<Reference> {
	private static final Logger log = LoggerFactory.getLogger(PathConverter.class);
	private final Session session;

	private PathConverter(Session session) {
		this.session = session;
	}

	/**
	 * Returns a new converter on each call; nothing is cached.
	 */
	public static PathConverter getinstance(Session session) {
		return new PathConverter(session);
	}

	@Override
	public Reference visit(PathReference ref) {
		return ref;
	}

	/** Null when no asset holds the UUID. */
	@Override
	public Reference visit(UuidReference ref) {
		String nonHash = ref.extractNonHash();
		// With nothing before the '#', the link is a bookmark in the same file, so its text is
		// kept unchanged as a path reference.
		if (nonHash == null || nonHash.isEmpty()) {
			// same-file bookmark
			return new PathReference(ref.getSource(), ref.getString());
		}
		Node node = ref.getNode(session);
		try {
			// The node found by the reference comes first; only without it is the UUID looked up
			// separately.
			String path = node != null ? node.getPath() : UuidUtils.getPathFromUUID(ref.getResourcePath(), session);
			if (path == null) {
				return null;
			}
			String text = path;
			// A source without '/' has no folder, so the absolute path is written instead.
			if (ref.getSource() != null && ref.getSource().contains("/")) {
				// separatorsToUnix turns any backslashes from the relative-path computation into
				// '/'.
				text = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(PathUtils.getNodeParentPath(ref.getSource()), path));
			}
			String absolute = UuidUtils.appendHash(path, ref.extractHash());
			// toString() is the text a rewritten document gets; getString() the repository path
			return new PathReference(ref.getSource(), UuidUtils.appendHash(text, ref.extractHash())) {
				@Override
				public String getString() {
					return absolute;
				}
			};
		} catch (Exception e) {
			// Any failure gives null, the same as a UUID no asset holds.
			log.warn("Unable to convert {} to a path", ref, e);
			return null;
		}
	}
}
