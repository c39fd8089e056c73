/*
 * Collects each file's metadata into an in-memory DOM and writes it to metadata.xml in one step,
 * so the file is written only after every entry is built. Each file's path attribute comes from
 * pathOf, which chooses between the GUID name and the path relative to the common ancestor.
 */
package com.adobe.guides.core.service;

import java.io.File;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.adobe.guides.core.dto.DitaMetadataDto;
import com.adobe.guides.core.dto.DitaMetadataPropertyDto;

/**
 * Writes the metadata of the files sent to a renderer into metadata.xml of a folder:
 *
 * <pre>
 * &lt;metadata&gt;&lt;file path="a/b.dita"&gt;&lt;property name="..." array="false" source="false"&gt;value&lt;/property&gt;...
 * </pre>
 *
 * The path is relative to the common ancestor, or the file's GUID name when files are flattened.
 */
public class MetadataManager {

	public static final String METADATA_FILE = "metadata.xml";
	private static final Logger log = LoggerFactory.getLogger(MetadataManager.class);

	/**
	 * Errors while building or writing are logged, not thrown, so the caller cannot tell from the
	 * return whether metadata.xml was written.
	 */
	public void createMetadataFile(String folder, String commonAncestor, List<DitaMetadataDto> metadataList,
			boolean flattenFiles) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("metadata");
			doc.appendChild(root);
			for (DitaMetadataDto dto : metadataList) {
				// Entries without a file name are skipped, because pathOf needs one.
				if (dto == null || dto.getFileName() == null) {
					continue;
				}
				Element file = doc.createElement("file");
				file.setAttribute("path", pathOf(dto, commonAncestor, flattenFiles));
				if (dto.getMetadataProperties() != null) {
					for (DitaMetadataPropertyDto property : dto.getMetadataProperties()) {
						Element e = doc.createElement("property");
						e.setAttribute("name", property.getPropertyName());
						// Both flags are written as the text true or false.
						e.setAttribute("array", String.valueOf(property.isArray()));
						e.setAttribute("source", String.valueOf(property.isSourceProp()));
						e.setTextContent(property.getPropertyValue());
						file.appendChild(e);
					}
				}
				root.appendChild(file);
			}
			File dir = new File(folder);
			// The folder is created if it is missing; if that fails, the write below throws and
			// the error is logged.
			dir.mkdirs();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// An existing metadata.xml in the folder is replaced.
			transformer.transform(new DOMSource(doc), new StreamResult(new File(dir, METADATA_FILE)));
		} catch (Exception e) {
			log.error("Failed to write the metadata file in {}", folder, e);
		}
	}

	private static String pathOf(DitaMetadataDto dto, String commonAncestor, boolean flattenFiles) {
		if (flattenFiles && dto.getFileGuid() != null && !dto.getFileGuid().isEmpty()) {
			return dto.getFileGuid();
		}
		// Separators become slashes before the prefix test. For example, ancestor /docs and file
		// /docs/a/b.dita give /a/b.dita here, and dropping the leading slash below gives a/b.dita.
		String path = FilenameUtils.separatorsToUnix(dto.getFileName());
		if (commonAncestor != null && !commonAncestor.isEmpty() && path.startsWith(commonAncestor)) {
			path = path.substring(commonAncestor.length());
		}
		return path.startsWith("/") ? path.substring(1) : path;
	}
}
