package com.adobe.fmdita.ditamaputils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.guides.core.exception.ApplicationException;

/**
 * Map helpers: key space, baselines and condition presets of a map, and new maps from templates.
 */
@Component(immediate = true)
@Service(MapUtilities.class)
public class MapUtilities {

	/**
	 * Baselines and condition presets are child nodes under this metadata path of the map.
	 */
	private static final String METADATA = "/jcr:content/metadata/";
	/**
	 * Each condition preset node holds its ditaval under this name.
	 */
	private static final String DITAVAL = "dval.ditaval";

	/** @return keys defined for the map (and its submaps), each with its target; none for a blank path */
	public Map<String, String> getKeySpaceForAMap(String mapPath, Session session) throws ApplicationException {
		// A null or blank path gives an empty, modifiable map rather than an error.
		if (mapPath == null || mapPath.trim().isEmpty()) {
			return new HashMap<>(); // no map given: no keys
		}
		try {
			MapDocument mapDocument = new MapDocument(session.getNode(mapPath));
			return new SimpleKeySpaceAdapter().adapt(mapDocument.getKeySpace());
		} catch (Exception e) {
			throw new ApplicationException("Failed to read key space of " + mapPath, e);
		}
	}

	/** @return name and title of each baseline of the map */
	public static List<HashMap<String, String>> getBaselineList(Session session, String mapPath) throws RepositoryException {
		List<HashMap<String, String>> list = new ArrayList<>();
		// A map without baselines gives an empty list.
		for (Node baseline : children(session, mapPath + METADATA + "baselines")) {
			HashMap<String, String> entry = new HashMap<>();
			entry.put("name", baseline.getName());
			entry.put("title", NodeUtils.getStringProperty(baseline, "fmdita-baselineTitle", ""));
			list.add(entry);
		}
		return list;
	}

	/** @return name, title and ditaval path of each condition preset of the map */
	public static List<HashMap<String, String>> getConditionalPresetList(Session session, String mapPath) throws RepositoryException {
		List<HashMap<String, String>> list = new ArrayList<>();
		for (Node cp : children(session, mapPath + METADATA + "conditionpresets")) {
			HashMap<String, String> entry = new HashMap<>();
			entry.put("name", cp.getName());
			entry.put("title", NodeUtils.getStringProperty(cp, "fmdita-cpTitle", ""));
			// The ditaval path is built without checking that the node exists.
			entry.put("ditaval", cp.getPath() + "/" + DITAVAL);
			list.add(entry);
		}
		return list;
	}

	/** @return path of the ditaval of the map's condition preset with that title (or name), or null */
	public static String getDitavalFromConditionalPreset(Session session, String mapPath, String conditionalPresetTitle)
			throws RepositoryException {
		for (Node cp : children(session, mapPath + METADATA + "conditionpresets")) {
			// Title or name may match. The first preset in child order wins. A null title throws
			// NullPointerException once the map has any preset.
			if (conditionalPresetTitle.equals(NodeUtils.getStringProperty(cp, "fmdita-cpTitle", ""))
					|| conditionalPresetTitle.equals(cp.getName())) {
				return cp.getPath() + "/" + DITAVAL;
			}
		}
		// Null when no preset matches or the map has none.
		return null;
	}

	private static List<Node> children(Session session, String path) throws RepositoryException {
		List<Node> nodes = new ArrayList<>();
		// A missing folder gives an empty list, not an error.
		if (session.nodeExists(path)) {
			NodeIterator it = session.getNode(path).getNodes();
			while (it.hasNext()) {
				nodes.add(it.nextNode());
			}
		}
		return nodes;
	}

	/**
	 * Creates a map from the template map with the given title; references of the template are
	 * kept as they are.
	 *
	 * @param bCreateUniqueName when the name is taken, add a number instead of failing
	 * @return path of the new map
	 */
	public static String createMapWithoutDependencies(String name, String title, String parentPath, String templatePath,
			Session session, ResourceResolver resourceResolver, Boolean bCreateUniqueName) throws Exception {
		// Adds .ditamap unless the name already has it, in any case.
		String fileName = "ditamap".equalsIgnoreCase(FilenameUtils.getExtension(name)) ? name : name + ".ditamap";
		String mapPath = parentPath + "/" + fileName;
		if (session.nodeExists(mapPath)) {
			// A null flag counts as false.
			if (!Boolean.TRUE.equals(bCreateUniqueName)) {
				throw new ItemExistsException("A file already exists at " + mapPath);
			}
			String base = FilenameUtils.getBaseName(fileName);
			int i = 1;
			// Numbered names always end in .ditamap: "m.ditamap" becomes "m_1.ditamap", then
			// "m_2.ditamap".
			while (session.nodeExists(mapPath)) {
				mapPath = parentPath + "/" + base + "_" + i++ + ".ditamap";
			}
		}
		// Relative hrefs of the template are kept as written, so they now resolve against
		// parentPath.
		DitaDoc template = new DitaDoc(session.getNode(templatePath));
		Document doc = template.getDocument();
		setTitle(doc, title);
		try (InputStream in = template.serialize()) {
			new AssetManagerFacade(resourceResolver).createAsset(mapPath, in, "application/xml", true);
		}
		return mapPath;
	}

	private static void setTitle(Document doc, String title) {
		Element root = doc.getDocumentElement();
		for (org.w3c.dom.Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && "title".equals(child.getNodeName())) {
				child.setTextContent(title);
				return;
			}
		}
		Element titleElement = doc.createElement("title");
		titleElement.setTextContent(title);
		// A new title goes first in the root, ahead of every other child.
		root.insertBefore(titleElement, root.getFirstChild());
	}
}
