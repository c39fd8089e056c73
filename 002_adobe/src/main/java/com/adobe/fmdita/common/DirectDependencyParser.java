/*
 * Collects dependency lists per topic by parsing the ditamap. Conref, data and href values go into
 * one list, and key references are resolved through the map's key space into another.
 * getDirectDependencySet builds one parser per topic and stores both lists under that topic in the
 * caller's maps. traverse parses ditamapNode, so each topic's lists are derived from that map.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.ditacore.adapters.SimpleKeySpaceAdapter;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class DirectDependencyParser {

	protected Node topicNode;

	protected Node ditamapNode;

	protected final Logger log = LoggerFactory.getLogger(getClass());

	public static void getDirectDependencySet(List<Node> topics, Node ditamap, Session adminSession,
			Map<Node, List<String>> topicRefMap, Map<Node, List<String>> keyRefMap) throws ApplicationException {
		for (Node topic : topics) {
			// Fresh lists per topic, so the two maps never share a list between topics.
			List<String> refList = new ArrayList<>();
			List<String> keyRefList = new ArrayList<>();
			DirectDependencyParser topicDependencyParer = new DirectDependencyParser(topic, ditamap);
			topicDependencyParer.traverse(refList, keyRefList, adminSession);
			topicRefMap.put(topic, refList);
			keyRefMap.put(topic, keyRefList);
		}

	}

	protected DirectDependencyParser(Node topicNode, Node ditamapNode) {
		this.topicNode = topicNode;
		this.ditamapNode = ditamapNode;
	}

	protected void traverse(List<String> refList, List<String> keyRefList, Session session) throws ApplicationException {
		SimpleKeySpaceAdapter keySpaceAdapter = new SimpleKeySpaceAdapter();

		try {
			MapDocument mapDocument = new MapDocument(this.ditamapNode);

			Map<String, String> keySpace = keySpaceAdapter.adapt(mapDocument.getKeySpace());
			List<Reference> references = mapDocument.getReferences();
			Iterator<Reference> iterator = references.iterator();

			while (iterator.hasNext()) {
				Reference reference = iterator.next();
				String value = reference.getValue();
				// Reference types not listed in this switch are ignored.
				switch (reference.getType()) {
				case CONREF:
				case DATA:
				case HREF:
					refList.add(value);
					break;
				case CONKEYREF:
				case KEYREF:
					// the key is the part before the first "/" of the reference
					int index = value.indexOf("/");
					String key;
					// For "product/name" the key is "product"; a value with no slash, such as
					// "product", is used whole.
					if (index > -1) {
						key = value.substring(0, index);
					} else {
						key = value;
					}

					// Keys missing from the key space are dropped; a found key adds its mapped
					// value from the key space, not the key itself.
					if (keySpace.containsKey(key)) {
						keyRefList.add(keySpace.get(key));
					}
				}
			}
		} catch (RepositoryException | SAXException | IOException | ParserConfigurationException ex) {
			// Parse, IO and repository errors are only logged at debug level, leaving the lists
			// with whatever was added before the failure; any other exception is wrapped and
			// thrown.
			this.log.debug("failed to traverse using direct dep parser", ex);
		} catch (Exception ex) {
			throw new ApplicationException("failed to traverse using direct dep parser", ex);
		}
	}
}
