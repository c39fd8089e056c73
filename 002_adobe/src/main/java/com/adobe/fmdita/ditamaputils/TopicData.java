package com.adobe.fmdita.ditamaputils;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Facts about a DITA file read from its content.
 */
public final class TopicData {

	private static final Logger log = LoggerFactory.getLogger(TopicData.class);
	/**
	 * Relative to the asset node. Holds the stored content of the file.
	 */
	private static final String ORIGINAL = "jcr:content/renditions/original/jcr:content";

	private TopicData() {
	}

	/** Stops parsing once the root element is seen. */
	private static final class RootFound extends SAXException {
		private static final long serialVersionUID = 1L;
		final String name;

		RootFound(String name) {
			super(name);
			this.name = name;
		}
	}

	/**
	 * @return the root element name of the DITA file (e.g. "concept", "map"), or "" when the path
	 *         is not an XML file that can be read
	 */
	public static String getDitaType(String path, Session session) {
		try {
			Node node = session.getNode(path);
			// A node without this rendition, e.g. a folder, gives "".
			if (!node.hasNode(ORIGINAL)) {
				return "";
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// No external DTD or entity is fetched, so only the file's own bytes are read.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			try (InputStream in = node.getNode(ORIGINAL).getProperty("jcr:data").getBinary().getStream()) {
				factory.newSAXParser().parse(in, new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes atts)
							throws SAXException {
						// qName keeps any prefix, e.g. "ns:map".
						throw new RootFound(qName);
					}
				});
			}
		} catch (RootFound root) {
			return root.name;
		} catch (Exception e) {
			// Unreadable or malformed content gives "" and is logged at debug level only.
			log.debug("Unable to read the type of {}", path, e);
		}
		return "";
	}
}
