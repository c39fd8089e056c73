package com.adobe.fmdita.uuid;

import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.uuid.concrete.CORDefaultPostProcess;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Node;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sets the title of the asset (jcr:content/fmditaTitle, which the reports and jobs read, and
 * metadata/dc:title): the title given with the document, else the title element of the
 * parsed document, else (where allowed) the file name.
 */
public class CORUpdateTitle extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			String title = t.title;
			// Priority: the given title, then the document's title element, then the file name.
			if (StringUtils.isBlank(title) && t.doc != null && t.doc.getDocumentElement() != null) {
				title = titleOf(t.doc.getDocumentElement());
			}
			if (StringUtils.isBlank(title) && t.allowFileNameAsTitle) {
				// "/c/a/topic.dita" gives "topic".
				title = FilenameUtils.getBaseName(t.path);
			}
			if (StringUtils.isNotBlank(title)) {
				// Throws when the asset or its jcr:content is missing. That failure is rethrown
				// below and stops the chain.
				Node content = t.session.getNode(t.path).getNode(JcrConstants.JCR_CONTENT);
				Node metadata = JcrUtils.getOrAddNode(content, "metadata", JcrConstants.NT_UNSTRUCTURED);
				// "  My \n  Title " gives "My Title"; both properties get the same value.
				String cleaned = title.trim().replaceAll("\\s+", " ");
				metadata.setProperty("dc:title", cleaned);
				content.setProperty(XmlGlobals.JCR_ATTR_TITLE, cleaned);
			}
		} catch (Exception e) {
			// Unlike the id step, a failure here stops the chain: super.execute is not reached.
			throw new ApplicationException("Failed to execute cor chain in update title", e);
		}
		super.execute(t);
	}

	/** The text of the first title (or mainbooktitle) child of the root. */
	private static String titleOf(Element root) {
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element el = (Element) children.item(i);
				String cls = el.getAttribute("class");
				// A missing class attribute reads as "", so then only the element name can match.
				if ("title".equals(el.getNodeName()) || cls.contains(" topic/title ")) {
					if (!"booktitle".equals(el.getNodeName())) {
						return el.getTextContent();
					}
				}
				// A booktitle without mainbooktitle is passed over and the search goes on.
				if ("booktitle".equals(el.getNodeName())) {
					NodeList main = el.getElementsByTagName("mainbooktitle");
					if (main.getLength() > 0) {
						return main.item(0).getTextContent();
					}
				}
			}
		}
		// With no title child, the root's title attribute, "" when absent, so the file-name
		// fallback can still apply.
		return root.getAttribute("title");
	}
}
