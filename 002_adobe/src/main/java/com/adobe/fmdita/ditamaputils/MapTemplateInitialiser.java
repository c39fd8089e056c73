/*
 * Builds a new map from a map template. The template is parsed and its title replaced. Each local
 * topicref target is copied once into the destination folder under a free name, and the href is
 * rewritten to point at that copy. The edited template is then saved as the new map. The node
 * filter and visitor give a tree walk its rules: descend only into nested maps, and record each
 * map's references in a caller-supplied map.
 */
package com.adobe.fmdita.ditamaputils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.NodeFilter;
import com.adobe.fmdita.common.NodeVisitor;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.Utils;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.UUIDExistsException;

/**
 * Creates a map from a map template together with its own copies of the topics the template
 * references, all in the target folder.
 */
@Component(immediate = true)
@Service(MapTemplateInitialiser.class)
public class MapTemplateInitialiser {

	/**
	 * @return path of the new map
	 * @throws ItemExistsException when a map with the name exists in the folder
	 */
	public String createMapWithDependencies(String name, String title, String parentPath, String templatePath,
			ResourceResolver resolver) throws UUIDExistsException, RepositoryException, ApplicationException {
		Session session = resolver.adaptTo(Session.class);
		// Adds ".ditamap" unless the extension already matches in any case, so "guide" becomes
		// "guide.ditamap" while "guide.DITAMAP" is kept as is.
		String mapName = "ditamap".equalsIgnoreCase(FilenameUtils.getExtension(name)) ? name : name + ".ditamap";
		String mapPath = parentPath + "/" + mapName;
		if (session.nodeExists(mapPath)) {
			throw new ItemExistsException("A file already exists at " + mapPath);
		}
		AssetManagerFacade assetMgr = new AssetManagerFacade(resolver);
		try {
			DitaDoc template = new DitaDoc(session.getNode(templatePath));
			setTitle(template, title);
			String templateFolder = FilenameUtils.getFullPathNoEndSeparator(templatePath);
			Map<String, String> copies = new HashMap<>();
			// "*" lists every element in document order, nested topicrefs included, so references
			// at any depth are visited.
			NodeList all = template.getDocument().getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++) {
				Element e = (Element) all.item(i);
				String href = e.getAttribute("href").trim();
				String scope = e.getAttribute("scope");
				// Only local topicrefs with an href are copied. Elements of other classes and peer
				// or external references are left untouched.
				if (href.isEmpty() || !Utils.hasClass(e, "map/topicref") || "peer".equals(scope) || "external".equals(scope)) {
					continue;
				}
				int hash = href.indexOf('#');
				String file = hash < 0 ? href : href.substring(0, hash);
				// Relative hrefs resolve against the template's folder, e.g. /t/map.ditamap with
				// "topics/a.dita" gives /t/topics/a.dita. normalize returns null when ".." climbs
				// above the root, and the next check skips that case.
				String source = file.startsWith("/") ? file : FilenameUtils.normalize(templateFolder + "/" + file, true);
				if (source == null || !session.nodeExists(source)) {
					continue;
				}
				// copies maps each source path to its copy, so a topic referenced several times is
				// copied once and every reference points at the same copy.
				String copy = copies.get(source);
				if (copy == null) {
					copy = uniquePath(session, parentPath, FilenameUtils.getName(source));
					try (InputStream in = new DitaDoc(session.getNode(source)).serialize()) {
						assetMgr.createAsset(copy, in, "application/xml", true);
					}
					copies.put(source, copy);
				}
				// The href keeps only the copy's file name plus any fragment, e.g. "a_1.dita#t1".
				// This resolves because the copies and the new map share parentPath.
				e.setAttribute("href", FilenameUtils.getName(copy) + (hash < 0 ? "" : href.substring(hash)));
			}
			try (InputStream in = template.serialize()) {
				assetMgr.createAsset(mapPath, in, "application/xml", true);
			}
			return mapPath;
		} catch (RepositoryException e) {
			throw e;
		} catch (Exception e) {
			throw new ApplicationException("Unable to create map " + mapPath + " from " + templatePath, e);
		}
	}

	/** @return whether the path is an existing file in the topic templates folder */
	public boolean isTopicTemplatePath(String path, Session session) {
		String topicLocation = TemplatesConfig.getTopicLocation();
		try {
			// The trailing "/" keeps a sibling folder that merely shares the prefix from matching.
			// A repository error reads as false.
			return path != null && topicLocation != null && path.startsWith(topicLocation + "/") && session.nodeExists(path);
		} catch (RepositoryException e) {
			return false;
		}
	}

	/** Follows the references into nested maps only: topics bring no further templates. */
	public NodeFilter getNodeFilter() {
		return (session, path) -> "ditamap".equalsIgnoreCase(FilenameUtils.getExtension(path));
	}

	/** Collects, for each map of the template, the paths it references. */
	public NodeVisitor getNodeVisitor(Map<String, List<String>> dependantMapTemplates) {
		return (session, parentPath, refPath) -> {
			if (refPath != null) {
				// Null references are ignored, and each parent's list is created on its first
				// reference.
				dependantMapTemplates.computeIfAbsent(parentPath, k -> new ArrayList<>()).add(refPath);
			}
		};
	}

	private static String uniquePath(Session session, String folder, String fileName) throws RepositoryException {
		String base = FilenameUtils.removeExtension(fileName);
		String ext = FilenameUtils.getExtension(fileName);
		String path = folder + "/" + fileName;
		// Tries the plain name, then base_1, base_2 and so on until the path is free, e.g. a.dita
		// taken gives a_1.dita.
		for (int i = 1; session.nodeExists(path); i++) {
			path = folder + "/" + base + "_" + i + (ext.isEmpty() ? "" : "." + ext);
		}
		return path;
	}

	private static void setTitle(DitaDoc doc, String title) {
		Element root = doc.getDocument().getDocumentElement();
		// Only direct children of the root are checked. The first title gets the new text; without
		// one, a title is inserted as the root's first child.
		for (org.w3c.dom.Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && "title".equals(child.getNodeName())) {
				child.setTextContent(title);
				return;
			}
		}
		Element titleElement = doc.getDocument().createElement("title");
		titleElement.setTextContent(title);
		root.insertBefore(titleElement, root.getFirstChild());
	}
}
