/*
 * Reference whose text is a GUID- prefixed id, possibly with a file extension and a #bookmark, and
 * which can find its repository node by that id. New ids come from random Java UUIDs. The resource
 * path is the id without bookmark, directory or extension. getNode refuses to hand out nodes whose
 * post-processing is not in sync and returns null instead.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.day.cq.commons.LanguageUtil;

import java.util.List;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.util.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UuidReference implements Reference {
	public static final String UUID_PREFIX = "GUID-";
	private static final Logger log = LoggerFactory.getLogger(UuidReference.class.getName());

	private String source = null;
	private String text;

	public UuidReference(String text) {
		this.text = text;
	}

	public UuidReference(String source, String text) {
		this.source = source;
		this.text = text;
	}

	public static UuidReference getInstance() {
		return new UuidReference(UUID_PREFIX + UUID.randomUUID().toString());
	}
	
	public static UuidReference getInstance(String path) {
		String lang = "";
		// for language versions , append language code
		String langRootPath = LanguageUtil.getLanguageRoot(path);
		if (langRootPath != null) {
			// When LanguageUtil finds a language root for the path, the root's sanitized name is
			// added after a hyphen, and appendExt is then applied with the path.
			lang = "-" + UuidUtils.sanitizeLanguageCodeForUUIDProperty(Text.getName(langRootPath));
		}
		return new UuidReference(UuidUtils.appendExt(UUID_PREFIX + UUID.randomUUID() + lang, path));
	}


	@Override
	public <T> T accept(ReferenceVisitor<T> rv) {
		return rv.visit(this);
	}

	@Override
	public String getString() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}
	
	@Override
	public String getSource() {
		return source;
	}

	protected String getUuid() {
		// getBaseName drops any folders and the extension, so a non-bookmark part of "GUID-x.dita"
		// yields "GUID-x".
		return FilenameUtils.getBaseName(PathUtils.getURLWithoutBookmark(text));
	}

	@Override
	public String getResourcePath() {
		return getUuid();
	}

	@Override
	public String extractHash() {
		return PathUtils.getBookmark(this.text,false);
	}

	@Override
	public String extractNonHash() {
		return PathUtils.getURLWithoutBookmark(text);
	}

	@Override
	public Node getNode(Session session) {
		List<Node> nodes = null;
		try {
			//if the reference is self reference. We only check the file is get finished or not first
			if (source != null && getResourcePath().equals(FilenameUtils.getBaseName(source))){
				if (session.nodeExists(source)) {
					try {
						final Node node = session.getNode(source);
						if (!UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
							// Also reached if getNode fails; either way the inner catch returns
							// null.
							throw new RepositoryException("Node not postprocessed");
						}
					} catch (RepositoryException e) {
						log.warn("File {} is not postprocessed yet but getNode() was called", source, e);
						return null;
					}
				}
			}

			nodes = UuidUtils.lookupByUUID(getResourcePath(), session.getWorkspace().getQueryManager());
			final int size = nodes.size();
			// A single match is returned only if it is in sync; no match gives null.
			if (size == 1) {
				Node node = nodes.get(0);
				if (UuidUtils.checkIfPostProcessAfterCreateInSync(node)) { 
					return node;
				} else {
					log.warn("Found node for ref {} at {} but returning null due to out of sync", text,node.getPath());
					return null;
				}
			} else if (size == 0) {
				return null;
			}

			// Several nodes share the id, so all their paths are logged and the one in-sync node
			// wins. Two or more in-sync nodes throw, and the outer catch turns that into null. No
			// in-sync node also gives null.
			Node inSync = null;
			StringBuffer sameUuidStrBuffer = new StringBuffer();
			for (Node node : nodes) {
				sameUuidStrBuffer.append(node.getPath());
				sameUuidStrBuffer.append(":");
			}
			log.warn("Following paths have same uuid {}", sameUuidStrBuffer);
			for (Node node : nodes) {
				if (UuidUtils.checkIfPostProcessAfterCreateInSync(node)) {
					if (inSync != null) {
						throw new RepositoryException("Multiple uuids in sync " + getResourcePath() + " found");
					} else {
						inSync = node;
					}
				}
			}
			if(inSync != null){
				log.warn("Multiple uuids {} found", getResourcePath());
			}
			return inSync;
		} catch (Exception ex) {
			log.info("Unable to run getNode {} {}", source, text, ex);
		}
		return null;
	}
}
