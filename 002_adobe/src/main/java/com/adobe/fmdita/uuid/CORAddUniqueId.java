package com.adobe.fmdita.uuid;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.uuid.concrete.CORDefaultPostProcess;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Gives the root element of the file an id when it has none: "id" followed by the UUID of the
 * file. Content that is not XML is left as it is.
 */
public class CORAddUniqueId extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		// Without reader, writer or UUID nothing is added, but the chain still continues.
		if (t.reader != null && t.writer != null && t.uuid != null) {
			try (InputStream in = t.reader.read()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// No external DTD or entity is fetched, so parsing reads only the stored content.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = factory.newDocumentBuilder().parse(in);
				Element root = doc.getDocumentElement();
				if (StringUtils.isBlank(root.getAttribute("id"))) {
					// The UUID prefix is removed, so the id is "id" plus the rest of the UUID.
					root.setAttribute("id", "id" + t.uuid.getResourcePath().replace(UuidReference.UUID_PREFIX, ""));
					// The document is written only when an id was added.
					t.writer.write(DitaDoc.serialize(doc, "UTF-8"));
				}
			} catch (Exception e) {
				// Content that does not parse is only logged, and the chain goes on.
				log.info("No id added to {}: {}", t.path, e.getMessage());
			}
		}
		super.execute(t);
	}

}
