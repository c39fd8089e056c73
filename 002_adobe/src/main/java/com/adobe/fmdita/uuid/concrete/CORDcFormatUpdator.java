/*
 * Post-processing step that copies the jcr:mimeType of the asset's original rendition into the
 * metadata as dc:format, then hands on to the next step.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Node;

import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.xml.sax.SAXException;

/** Sets metadata dc:format to the mime type of the original rendition. */
public class CORDcFormatUpdator extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			Node content = t.session.getNode(t.path).getNode(JcrConstants.JCR_CONTENT);
			String original = "renditions/original/jcr:content";
			// An asset without an original rendition, or without a mime type on it, is left
			// untouched instead of failing.
			if (content.hasNode(original) && content.getNode(original).hasProperty(JcrConstants.JCR_MIMETYPE)) {
				String mimeType = content.getNode(original).getProperty(JcrConstants.JCR_MIMETYPE).getString();
				// The metadata node is created if it is missing, and an existing dc:format is
				// overwritten; a mime type of text/xml gives dc:format text/xml.
				JcrUtils.getOrAddNode(content, "metadata", JcrConstants.NT_UNSTRUCTURED).setProperty("dc:format", mimeType);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to execute cor chain in dc format updator", e);
		}
		super.execute(t);
	}
}
