package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.CORDefaultPostProcess;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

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
		if (t.reader != null && t.writer != null && t.uuid != null) {
			try (InputStream in = t.reader.read()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document doc = factory.newDocumentBuilder().parse(in);
				Element root = doc.getDocumentElement();
				if (StringUtils.isBlank(root.getAttribute("id"))) {
					root.setAttribute("id", "id" + t.uuid.getResourcePath().replace(UuidReference.UUID_PREFIX, ""));
					Transformer tr = TransformerFactory.newInstance().newTransformer();
					if (doc.getDoctype() != null) {
						if (doc.getDoctype().getPublicId() != null) {
							tr.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doc.getDoctype().getPublicId());
						}
						if (doc.getDoctype().getSystemId() != null) {
							tr.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doc.getDoctype().getSystemId());
						}
					}
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					tr.transform(new DOMSource(doc), new StreamResult(out));
					t.writer.write(new ByteArrayInputStream(out.toByteArray()));
				}
			} catch (Exception e) {
				log.info("No id added to {}: {}", t.path, e.getMessage());
			}
		}
		super.execute(t);
	}

}
