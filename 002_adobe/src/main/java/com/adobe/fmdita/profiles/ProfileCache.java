package com.adobe.fmdita.profiles;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Keeps one DOM parser per profile, built from the profile's catalogs, so that the documents of
 * one profile are parsed with the same parser. Not thread safe: each thread keeps its own cache.
 */
public class ProfileCache {

	private final Map<String, DomParser> parsers = new HashMap<>();

	/** @return the validating parser of the profile the node belongs to */
	public DomParser getDomParserFromNode(Node node)
			throws RepositoryException, SAXException, ParserConfigurationException {
		return getParser(ProfileService.getProfileByPath(node));
	}

	/** @return the validating parser of the profile the path belongs to */
	public DomParser getDomParserFromPath(String path, Session session)
			throws RepositoryException, SAXException, ParserConfigurationException {
		return getParser(ProfileService.getProfileByPath(path, session));
	}

	private DomParser getParser(Profile profile) throws SAXException, ParserConfigurationException {
		// Keyed by profile id, so profiles with the same id share one parser.
		String key = profile.id;
		DomParser parser = parsers.get(key);
		// Built on first use and then kept for as long as this cache lives. A build that throws
		// caches nothing, so the next call tries again.
		if (parser == null) {
			parser = profile.schema.getParser();
			parsers.put(key, parser);
		}
		return parser;
	}
}
