/*
 * Loads the word2dita, html2dita, idml2dita and XSL-based generic conversion settings from
 * repository XML files into four static maps of string lists. Each initializer reads the file's
 * jcr:content/jcr:data binary and parses it, with SAX handlers for three formats and Properties
 * XML for IDML. Only a successful load puts freshly built lists into the map. initializeAllConfigs
 * loads all four, and updateConfigs reloads the one whose file path appears in a changed path.
 * Failures are logged, so a map keeps its earlier contents or stays empty.
 */
package com.adobe.fmdita.common;

import com.adobe.aem.guides.common.SAXParserProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionConfigs {
	/**
	 * The paths are relative, so getResource resolves them against the resolver's search path.
	 */
	private static final String w2d_IO_XmlPath = "fmdita/config/w2d_io.xml";
	private static final String h2d_IO_XmlPath = "fmdita/config/h2d_io.xml";
	private static final String XSLConfigPath = "fmdita/config/XSLConfig.xml";
	private static final String idml2dita_IO_XmlPath = "fmdita/config/idml2dita_io.xml";
	public static final String INPUT_DIRS = "inputDirs";
	public static final String OUTPUT_DIRS = "outputDirs";
	public static final String CREATE_REVS = "createRevs";
	/**
	 * Shared by all callers; each reload puts new list objects under the keys rather than clearing
	 * the old ones, so a reader holding an earlier list keeps its contents.
	 */
	public static Map<String, List<String>> wordConfigs = new HashMap<String, List<String>>();
	public static Map<String, List<String>> htmlConfigs = new HashMap<String, List<String>>();
	public static Map<String, List<String>> idmlConfigs = new HashMap<String, List<String>>();
	public static Map<String, List<String>> genericConfigs = new HashMap<String, List<String>>();
	
	protected static final Logger log = LoggerFactory.getLogger(ConversionConfigs.class);
	
	
	/**
	 * Process Word2dita IO configuration file to initialize data.
	 * The mapping in config file is from a Word directory to a topic file path.
	 * The parsed lists are stored in wordConfigs.
	 */
	public static void initializeWordConfigs(ResourceResolver resourceResolver) {
	
		// A missing file or unreadable node ends in the catch below and leaves wordConfigs
		// unchanged.
		InputStream is = null;
		try {
			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();
			List<String> s2tMaps = new ArrayList<String>();
			List<String> props2Propagate = new ArrayList<String>();
			Resource res = resourceResolver.getResource(w2d_IO_XmlPath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();

			SAXParserFactory parserFactory = SAXParserProvider.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			// The handler appends into the five lists passed in; they are published below only
			// after parse returns without error.
			W2dPathParser handler = new W2dPathParser(inputDirs, outputDirs, createRevs, s2tMaps, props2Propagate);
			parser.parse(is, handler);
			
			// A parse failure skips these puts, so wordConfigs keeps what it had from any earlier
			// successful load.
			wordConfigs.put(INPUT_DIRS, inputDirs);
			wordConfigs.put(OUTPUT_DIRS, outputDirs);
			wordConfigs.put(CREATE_REVS, createRevs);
			wordConfigs.put("s2tMaps", s2tMaps);
			wordConfigs.put("props2Propagate", props2Propagate);
		} catch (Exception ex) {
			log.error("Failed to initialize word2dita IO map", ex);
		}
	}

	/**
	 * Process HTML2dita IO configuration file to initialize data. The mapping in config file is from a HTML directory to a
	 * topic file path. The parsed lists are stored in htmlConfigs.
	 */
	public static void initializeHtmlConfigs(ResourceResolver resourceResolver) {
	
		InputStream is = null;
		try {
			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();
			Resource res = resourceResolver.getResource(h2d_IO_XmlPath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();

			SAXParserFactory parserFactory = SAXParserProvider.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			// The same handler as for word2dita is reused, with throwaway lists for the two extra
			// outputs, which are never stored in htmlConfigs.
			W2dPathParser handler = new W2dPathParser(inputDirs, outputDirs, createRevs, new ArrayList<String>(), new ArrayList<String>());
			parser.parse(is, handler);
			htmlConfigs.put(INPUT_DIRS, inputDirs);
			htmlConfigs.put(OUTPUT_DIRS, outputDirs);
			htmlConfigs.put(CREATE_REVS, createRevs);
		} catch (Exception ex) {
			log.error("Failed to initialize html2dita IO map", ex);
		}
	}
	
	/**
	 * Process IDML 2 dita configuration file to initialize data. 
	 * The parser will populate idmlConfigs.
	 */
	public static void initializeIdmlConfigs(ResourceResolver resourceResolver) {
	
		try {
			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();
			// When reading the jcr:content node or loading the XML fails, getIdmlConfigData
			// returns empty Properties, so each list below then holds a single null instead of
			// being left unchanged.
			Properties idml2ditaProperties = getIdmlConfigData(resourceResolver, idml2dita_IO_XmlPath);
			inputDirs.add(idml2ditaProperties.getProperty("inputDir"));
			outputDirs.add(idml2ditaProperties.getProperty("ditaFileDir"));
			// The IDML config always yields exactly one mapping, and revisions are always created
			// for it.
			createRevs.add("true");
			idmlConfigs.put(INPUT_DIRS, inputDirs);
			idmlConfigs.put(OUTPUT_DIRS, outputDirs);
			idmlConfigs.put(CREATE_REVS, createRevs);
		} catch (Exception ex) {
			log.error("Failed to initialize idml2dita IO map", ex);
		}
	}
	
	/**
	 * Process Generic2dita IO configuration file to initialize data. The mapping in config file is from a Generic directory to a
	 * topic file path. The parsed lists are stored in genericConfigs.
	 */
	public static void initializeGenericConfigs(ResourceResolver resourceResolver) {
	
		InputStream is = null;
		try {
			List<String> inputDirs = new ArrayList<String>();
			List<String> outputDirs = new ArrayList<String>();
			List<String> XSLFolders = new ArrayList<String>();
			List<String> XSLPaths = new ArrayList<String>();
			List<String> inputExts = new ArrayList<String>();
			List<String> outputExts = new ArrayList<String>();
			List<String> createRevs = new ArrayList<String>();
			Resource res = resourceResolver.getResource(XSLConfigPath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();

			SAXParserFactory parserFactory = SAXParserProvider.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			// The handler fills seven lists, and each is stored below under its own key.
			XSLConfigParser handler = new XSLConfigParser(inputDirs, outputDirs, XSLFolders, XSLPaths, inputExts, outputExts, createRevs);
			parser.parse(is, handler);
			genericConfigs.put(INPUT_DIRS, inputDirs);
			genericConfigs.put(OUTPUT_DIRS, outputDirs);
			genericConfigs.put("XSLFolders", XSLFolders);
			genericConfigs.put("XSLPaths", XSLPaths);
			genericConfigs.put("inputExts", inputExts);
			genericConfigs.put("outputExts", outputExts);
			genericConfigs.put(CREATE_REVS, createRevs);
		} catch (Exception ex) {
			log.error("Failed to initialize generic2dita IO map", ex);
		}
	}

	/**
	 * The order carries no dependency: each initializer reads its own file, writes its own map and
	 * catches its own exceptions, so one failure does not stop the rest.
	 */
	public static void initializeAllConfigs(ResourceResolver resourceResolver) {		
		initializeWordConfigs(resourceResolver);		
		initializeHtmlConfigs(resourceResolver);
		initializeIdmlConfigs(resourceResolver);
		initializeGenericConfigs(resourceResolver);
	}
	
	/**
	 * Matching uses contains, so propPath can be the file path or a path below it, such as its
	 * jcr:content node; only the first matching branch runs, and a path matching none is ignored.
	 */
	public static void updateConfigs(String propPath, ResourceResolver resourceResolver){
		if(propPath.contains(w2d_IO_XmlPath)){
			initializeWordConfigs(resourceResolver);
		}else if(propPath.contains(h2d_IO_XmlPath)){
			initializeHtmlConfigs(resourceResolver);
		} else if(propPath.contains(idml2dita_IO_XmlPath)){
			initializeIdmlConfigs(resourceResolver);
		}else if(propPath.contains(XSLConfigPath)){
			initializeGenericConfigs(resourceResolver);			
		}
	}
	
	/**
	 * Unlike the SAX-based loaders, this reads the Java properties XML format through
	 * Properties.loadFromXML.
	 */
	public static Properties getIdmlConfigData(ResourceResolver resourceResolver, String configFilePath){
		Properties config = new Properties();
		try {
			Resource res = resourceResolver.getResource(configFilePath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode;
			try {
					ntResourceNode = ntFileNode.getNode("jcr:content");
					InputStream is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();
					config.loadFromXML(is);
					log.info("Read properties complete");
					log.debug("read doctypes prop to test: {}", config.getProperty("doctypes"));
					is.close();

				} catch (PathNotFoundException e) {
					log.error("PathNotFoundException while reading the config data {}", e.getMessage());
					e.printStackTrace();
				} catch (RepositoryException ex) {
					log.error("RepositoryException while reading the config data {}", ex.getMessage());
					ex.printStackTrace();
				}

		} catch (IOException ex) {
			log.error("Exception reading config data: {}", ex.getMessage());
			ex.printStackTrace();
		}
		return config;
	}
}
