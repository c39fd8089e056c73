/*
 * Resolves a repository path to a UUID-based Reference by trying three sources in order: a UUID
 * carried in the file name itself, then the path's entry in a DualMapDataStore, then the UUID
 * recorded on the node. The node's own UUID counts when UuidUtils reports its post-processing in
 * sync. Otherwise it counts only when the dual map has nothing and no other node carrying the same
 * UUID is in sync.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidGenerator;
import com.adobe.fmdita.uuid.UuidUtils;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.JcrConstants;

public class DefaultUuidGenerator implements UuidGenerator {
	
	
	DualMapDataStore store;
	
	protected DefaultUuidGenerator(DualMapDataStore store) {
		this.store = store;
	}
	
	public static UuidGenerator getInstance(DualMapDataStore store) {
		
		return new DefaultUuidGenerator(store);
	}
	
	
	public Reference generate(String path, Session session) throws  Exception{
		
		// A UUID embedded in the file name wins over anything stored in the repository.
		Reference ref = getUuidFromMetadata(path,session);
		
		if(ref == null) {
			ref = checkIfUuidExists(path,session);
		}
		
		if(ref==null) {
			return generateNew(path,session);
		}else {
			return ref;
		}
		
	}
	
	public Reference checkIfUuidExists(String path, Session session) throws Exception {

		Reference guid = checkDualMap(path);

		// For a path with no node, the dual-map result is the answer, and it may be null.
		if (!session.nodeExists(path)) {
			return guid;
		}
		Node node = session.getNode(path);
		// An in-sync node's own UUID takes precedence over the dual-map entry.
		if (UuidUtils.checkIfPostProcessInSync(node)) {
			String guidstr = UuidUtils.getUUIDFromNode(node);
			return ReferenceFactory.getInstance().getReference(null, UuidUtils.appendExt(guidstr, path));
		}

		if(guid != null) {
			return guid;
		}
		Node jcrContent = node.getNode(JcrConstants.JCR_CONTENT);

		if (jcrContent.hasProperty("fmPostProcessedAt") && jcrContent.hasProperty("fmUuid")) {
			String guidstr = UuidUtils.getUUIDFromNode(node);
			// Example: if this node and another node share the UUID and only the other is in sync,
			// node2 becomes that other node and null is returned. If none of them is in sync,
			// node2 stays this node and its UUID is returned.
			List<Node> nodes = UuidUtils.lookupByUUID(guidstr, session.getWorkspace().getQueryManager());
			Node node2 = node;
			for (Node _node : nodes) {
				if (UuidUtils.checkIfPostProcessInSync(_node)) {
					node2 = _node;
				}
			}
			if (node2 != null && node2.getPath().equals(node.getPath())) {
				return ReferenceFactory.getInstance().getReference(null, UuidUtils.appendExt(guidstr, path));
			} else {
				return null;
			}

		} else {
			return null;
		}
	}
	
	private Reference checkDualMap(String path) throws RepositoryException{
		// A missing entry yields null rather than a Reference.
		Property prop = store.getValue(path, true);
		if(prop==null) {
			return null;
		}else {
			return  ReferenceFactory.getInstance().getReference(null, UuidUtils.appendExt(prop.getString(), path));
		}
	}
	
	public Reference generateNew(String path, Session session) {
		return null;
	}
	
	private Reference getUuidFromMetadata(String path,Session session) {
		String filename = FilenameUtils.getName(path);
		// Uses the full file name, extension included; a name that fails to become a reference
		// yields null instead of an exception.
		if(filename.startsWith(UuidReference.UUID_PREFIX)) {
			try {
				return ReferenceFactory.getInstance().getReference(null, filename);
			}catch (Exception e) {
				return null;
			}
		}else {
			return null;
		}
	}
}
