/*
 * Walks the folder tree depth-first and converts each file whose extension is dita, ditamap or
 * xml, in any letter case. A file is deleted only after its JSON has been written, so a file that
 * fails stays in place and the walk goes on to the next one.
 */
package com.adobe.guides.core.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.xerces.util.XMLCatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Replaces the DITA files of a folder (and its subfolders) with their JSON form, written beside them as
 * "name_ext.json"; DTDs are resolved through the catalog. Other files stay as they are.
 */
public class XmlToJsonConversionService {

	private static final Logger log = LoggerFactory.getLogger(XmlToJsonConversionService.class);
	private static final List<String> DITA_EXTENSIONS = Arrays.asList("dita", "ditamap", "xml");

	/**
	 * May be null, in which case no entity resolver is set on the parser.
	 */
	private final XMLCatalogResolver catalogResolver;

	public XmlToJsonConversionService(XMLCatalogResolver catalogResolver) {
		this.catalogResolver = catalogResolver;
	}

	public void convertDitaToJson(String diskFilePath, Map<String, String> fileNameMapping) {
		File dir = new File(diskFilePath);
		if (!dir.isDirectory()) {
			log.warn("No folder {} to convert", diskFilePath);
			return;
		}
		convertFolder(dir, fileNameMapping);
	}

	private void convertFolder(File dir, Map<String, String> fileNameMapping) {
		File[] files = dir.listFiles();
		// listFiles returns null when the folder cannot be read, which quietly ends this branch.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				convertFolder(file, fileNameMapping);
			} else if (DITA_EXTENSIONS.contains(FilenameUtils.getExtension(file.getName()).toLowerCase())) {
				convertFile(file, fileNameMapping);
			}
		}
	}

	private void convertFile(File file, Map<String, String> fileNameMapping) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if (catalogResolver != null) {
				builder.setEntityResolver(catalogResolver);
			}
			Document doc = builder.parse(file);
			String json = new XmlToJsonConvertor().convertXMLDocumentToJson(doc.getDocumentElement(), fileNameMapping)
					.toString(4);
			// For example, intro.dita becomes intro_dita.json; keeping the extension in the name
			// stops a.dita and a.ditamap from writing the same file.
			String name = FilenameUtils.getBaseName(file.getName()) + "_" + FilenameUtils.getExtension(file.getName())
					+ ".json";
			Files.write(new File(file.getParentFile(), name).toPath(), json.getBytes(StandardCharsets.UTF_8));
			Files.delete(file.toPath());
		} catch (Exception | Error e) {
			// Error is caught as well, so one bad file is logged and skipped while the rest of the
			// walk goes on.
			log.error("Failed to convert {} to JSON", file, e);
		}
	}
}
