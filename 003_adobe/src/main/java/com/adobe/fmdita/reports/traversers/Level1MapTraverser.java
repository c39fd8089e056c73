/*
 * Walks a DITA map hierarchy in the repository depth-first, starting from a root path, and passes
 * each existing non-map path it reaches to a visitor. A map is expanded by reading the href and
 * conref attributes of its topicref elements and resolving them against the map's own path. Unseen
 * targets are then pushed onto a stack. A visited set shared across the walk stops any path from
 * being queued twice, even when maps reference each other in a cycle.
 */
package com.adobe.fmdita.reports.traversers;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.visitors.Visitor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Level1MapTraverser implements Traverser {
	public String rootPath;
	public Session session;

	public Level1MapTraverser(String rootPath, Session session) {
		this.rootPath = rootPath;
		this.session = session;
	}

	/**
	 * Strips the bookmark from a child reference and resolves it against the referring map's path.
	 * It returns null when PathUtils rejects the URI or any step throws, and the caller then drops
	 * that reference.
	 */
	private String fixPath(String childPath, String sourcePath) {
		try {
			childPath = PathUtils.getURLWithoutBookmark(childPath);
			if (!PathUtils.checkIfValidAEMURI(childPath, sourcePath)) {
				return null;
			}
			childPath = PathUtils.getAbsolutePath(sourcePath, childPath);
			return childPath;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void traverse(Visitor v) throws Exception {
		Set<String> visited = new HashSet<String>();
		new ProfileCache();
		Stack<String> dfsStack = new Stack<String>();
		dfsStack.add(this.rootPath);
		// The root is marked visited before the loop, so a child map that points back at the root
		// does not queue it again.
		visited.add(this.rootPath);
		while (!dfsStack.isEmpty()) {
			String currentPath = dfsStack.pop();

			if (!session.nodeExists(currentPath)) {
				continue;
			}

			// Only paths ending in .ditamap are expanded. Everything else goes to the visitor and
			// its own references are not followed.
			boolean isDitamap = currentPath.endsWith(".ditamap");

			if (isDitamap) {
				Node currentNode = session.getNode(currentPath);

				LinkedList<String> children = getForwardRefs(currentNode);
				if (children != null) {
					for(String _childPath : children){
						String childPath = fixPath(_childPath, currentPath);
						if (childPath == null) {
							continue;
						}
						// Duplicates are checked on the resolved absolute path when pushing, so
						// two different relative hrefs to the same file are queued only once.
						if (!visited.contains(childPath)) {
							visited.add(childPath);
							dfsStack.add(childPath);
						}
					}
				}
			} else {
				v.visit(currentPath, this.session);
			}
		}
	}

	private LinkedList<String> getForwardRefs(Node currentNode) throws Exception {
		MapDocument mapDocument = new MapDocument(currentNode);
		PathConverter pc = PathConverter.getinstance(this.session);
		ReferenceFactory rf = ReferenceFactory.getInstance();
		String encoding = "";
		LinkedList<String> refs = new LinkedList<String>();
		
		encoding = mapDocument.getEncoding();
		NodeList topicRefs = (NodeList) mapDocument.query("//*[contains(@class, 'map/topicref')]", XPathConstants.NODESET);
		topicRefs.item(0);
		for (int i = 0; i < topicRefs.getLength(); i++) {
			org.w3c.dom.Node domnode = topicRefs.item(i);
			if(domnode instanceof Element){
				Element element = (Element)domnode;
				String href = null;
				String conref = null;
				try {
					// The href is decoded with the map's encoding. An UnsupportedEncodingException
					// leaves href null, and a null result from the PathConverter does the same, so
					// that href is not added.
					href = URLDecoder.decode(element.getAttribute("href") , encoding );
					Reference _href = rf.getReference(currentNode.getPath(),href).accept(pc);
					if (_href == null) href = null; else href = _href.toString();
				} catch (UnsupportedEncodingException e) {
				}
				try {
					conref = URLDecoder.decode(element.getAttribute("conref") , encoding );
					Reference _conref = rf.getReference(currentNode.getPath(),conref).accept(pc);
	                if (_conref == null) conref = null; else conref = _conref.toString();
				} catch (UnsupportedEncodingException e) {
				}
				// Each topicref can add up to two entries, the href before the conref.
				if (href != null) refs.add(href);
				if (conref != null) refs.add(conref);
			}
		}
		// reversed so the stack pops children in document order
		Collections.reverse(refs);
		return refs;
	}

}
