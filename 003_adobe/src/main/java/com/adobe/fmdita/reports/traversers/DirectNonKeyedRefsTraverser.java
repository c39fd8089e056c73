/*
 * Visits a root node and then, when its extension is one of the DITA file extensions, each
 * distinct path that the root references directly through href or conref. It goes one level deep
 * and does not recurse. References come from ReferenceManagement.getOutRefs, are resolved against
 * the root's folder and are stripped of any bookmark before they are visited. Repository errors
 * propagate unchanged, and any other failure is wrapped in ApplicationException.
 */
package com.adobe.fmdita.reports.traversers;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.visitors.Visitor;
import com.adobe.guides.core.exception.ApplicationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectNonKeyedRefsTraverser implements Traverser{

	private static final Logger LOG = LoggerFactory.getLogger(DirectNonKeyedRefsTraverser.class);
	
	protected Node root;
	
	protected Session session;
	
	public DirectNonKeyedRefsTraverser(Node root) throws RepositoryException{
		this.root = root;
		this.session = root.getSession();
	}

	@Override
	public void traverse(Visitor v) throws ApplicationException, RepositoryException{
		 try {
			Set<String> visited = new HashSet<String>();
			final ProfileCache cache = new ProfileCache();

			// The root is visited before its extension is checked, so a non-DITA root is still
			// visited once and nothing else is.
			v.visit(root.getPath(), session);

			 String extn = FilenameUtils.getExtension(root.getPath());


			 if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(extn)) {
				 List<String> references = getReferences(root,cache);
				 references.forEach(t -> {
					// Duplicate references are visited once. The root is not in the set, so a
					// reference that resolves back to it is visited again.
					if (!visited.contains(t)) {
						visited.add(t);
						v.visit(t, session);
					}
				});
			 }


		} catch (RepositoryException e){
			throw e;
		} catch(Exception e) {
			throw new ApplicationException("Failed to traverse", e);
		}
	}


	private List<String> getReferences(Node currentNode,ProfileCache cache) throws RepositoryException {

		List<Reference> refs = ReferenceManagement.getOutRefs(currentNode.getPath(), session, cache);
		String parent = FilenameUtils.getFullPath(currentNode.getPath());
		// Each ref gives its href, or its conref when href is null. Refs with neither are dropped,
		// as are paths PathUtils treats as pure bookmarks. On a sequential stream the reduce
		// mutates and returns the single identity list, and the combiner is never called.
		return refs.stream()
				.map(ref -> ref.href==null ? ref.conref : ref.href)
				.filter(path -> path != null)
				.filter(path -> !PathUtils.isBookmark(path))
				.reduce(new ArrayList<String>(), (res, e) -> {
					res.add(PathUtils.getURLWithoutBookmark(PathUtils.getAbsolutePath(parent, e)));
					return res;
				}, (r, e) -> {
					r.addAll(e);
					return r;
				});
	}

}
