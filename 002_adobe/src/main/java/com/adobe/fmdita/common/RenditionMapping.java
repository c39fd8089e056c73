/*
 * Loads rendition-mapping XML from the repository into static maps shared across the program.
 * initializeMap must run before the maps are read: it parses the /libs file into remditionMapLibs
 * and, if present, the /apps file into remditionMapApps, reusing one SAX parser.
 */
package com.adobe.fmdita.common;

import com.adobe.aem.guides.common.SAXParserProvider;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class with static information related to Rendition
 */

public class RenditionMapping {

	protected static SlingRepository repository;

	protected static final Logger log = LoggerFactory.getLogger(RenditionMapping.class);

	static Session session = null;

	public static Map<String,HashMap<String,String>> remditionMap = new HashMap<String,HashMap<String,String>>();
	
	public static Map<String,HashMap<String,String>> remditionMapLibs = new HashMap<String,HashMap<String,String>>();
	
	public static Map<String,HashMap<String,String>> remditionMapApps = new HashMap<String,HashMap<String,String>>();
	
	private static final String renditionMapLibsPath="/libs/fmdita/config/renditionmap.xml";
	
	private static final String renditionMapAppsPath="/apps/fmdita/config/renditionmap.xml";
		
	public static void initializeMap(Session session) {
		// The maps are replaced rather than cleared, so code still holding an old map reference
		// keeps the old contents.
		remditionMap = new HashMap<String,HashMap<String,String>>();
		remditionMapLibs = new HashMap<String,HashMap<String,String>>();
		remditionMapApps = new HashMap<String,HashMap<String,String>>();
		InputStream isLibs = null;
		InputStream isApps = null;
		try {
			// The /libs file is read with no existence check; if it is missing, the exception
			// skips the /apps file too and leaves the new maps empty, with only a warning logged.
			Node ntFileNodeLibs = session.getNode(RenditionMapping.renditionMapLibsPath);
			Node ntResourceNodeLibs = ntFileNodeLibs.getNode("jcr:content");
			isLibs = ntResourceNodeLibs.getProperty("jcr:data").getBinary().getStream();

			SAXParserFactory parserFactory = SAXParserProvider.newInstance();
			// External general and parameter entities are disabled so parsing cannot pull in
			// outside files or URLs.
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = parserFactory.newSAXParser();
			RenditionMapParser handlerLibs = new RenditionMapParser(remditionMapLibs);
			parser.parse(isLibs, handlerLibs);
			
			// The /apps file is optional, and its entries go into their own map rather than the
			// /libs one.
			if(session.nodeExists(RenditionMapping.renditionMapAppsPath)) {
				Node ntFileNodeApps = session.getNode(RenditionMapping.renditionMapAppsPath);
				Node ntResourceApps = ntFileNodeApps.getNode("jcr:content");
				isApps = ntResourceApps.getProperty("jcr:data").getBinary().getStream();
				RenditionMapParser handlerApps = new RenditionMapParser(remditionMapApps);
				parser.parse(isApps, handlerApps);
			}
		} catch (Exception ex) {
			log.warn("Error: Failed to initialize rendition map", ex);
		}
	}
}
