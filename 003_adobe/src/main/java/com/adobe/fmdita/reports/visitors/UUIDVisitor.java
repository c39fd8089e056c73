/*
 * Records, for each visited path, the node's UUID with the path's extension put back on, and lists
 * separately the paths that have no node. Both lists sit in the res map that getJSON serialises
 * under "paths" and "missing".
 */
package com.adobe.fmdita.reports.visitors;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.visitors.Visitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UUIDVisitor implements Visitor {

	List<String> paths;
	List<String> missing;
	HashMap<String, Object> res;
	private static final Logger logger = LoggerFactory.getLogger(UUIDVisitor.class);

	public UUIDVisitor() {
		this.paths = new ArrayList<String>();
		this.missing = new ArrayList<String>();

		// res holds the live lists, so entries added later by visit appear in the output.
		this.res = new HashMap<String, Object>();
		this.res.put("paths", this.paths);
		this.res.put("missing", this.missing);
	}

	@Override
	public void visit(String path, Session session) {
		try {
			if (!session.nodeExists(path)) {
				this.missing.add(path);
				return;
			}
			String ext = FilenameUtils.getExtension(path);
			String uuid = UuidUtils.getUUIDFromNode(session.getNode(path));
			String uuidWithExt = PathUtils.changeExtension(uuid, ext);
			this.paths.add(uuidWithExt);
		} catch (Exception ex) {
			// Other failures leave the path out of both lists and are logged only at debug level.
			logger.debug("Failed in UUID visitor", ex);
		}
	}

	@Override
	public String getJSON() {
		return gson.toJson(this.res);
	}

	@Override
	public String getName() {
		return "topicuuids";
	}

	@Override
	public Object getObj() {
		return this.res;
	}

}
