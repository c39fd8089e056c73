package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Status;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Node;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * For a document whose id update is pending (a copy), the root id becomes the UUID of the
 * document, and the links of the document to itself follow the new id.
 */
public class CORDocIdModifier extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			Node content = t.session.getNode(t.path).getNode(JcrConstants.JCR_CONTENT);
			Element root = t.doc == null ? null : t.doc.getDocumentElement();
			// Only a pending id update on a parsed document with a UUID is handled; anything else
			// passes unchanged.
			if (root != null && t.uuid != null && NodeUtils.getDocIdUpdateStatus(content) == Status.PENDING) {
				String oldId = root.getAttribute("id");
				String newId = t.uuid.getResourcePath();
				// A missing id is not added and an equal id needs no rewrite; both cases still
				// mark the update complete.
				if (StringUtils.isNotBlank(oldId) && !oldId.equals(newId)) {
					root.setAttribute("id", newId);
					// Links of the document to itself that use the old id must follow the root, or
					// they would point at an id no longer present.
					SelfReferenceConvertor convertor = new SelfReferenceConvertor(t.uuid.extractNonHash(), oldId, newId);
					new DOMQueryTraverser().traverse(t.doc, t.path, new DOMConverter(convertor));
				}
				NodeUtils.completeDocIdUpdate(content);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to execute cor chain in doc id modifier", e);
		}
		super.execute(t);
	}
}
