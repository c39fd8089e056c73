/*
 * Writes the in-memory DOM back to the asset through the payload's writer, using a
 * DefaultConverter, then continues the chain.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Session;

import org.xml.sax.SAXException;

public class CORSerialization extends CORDefaultPostProcess {
	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			Session userSession = t.getUserOrAdminSession();
			// refresh(true) keeps pending changes in this session while picking up changes that
			// other sessions have saved to the node.
			userSession.getNode(t.path).refresh(true);
			t.ddc.setConverter(new DefaultConverter());
			t.writer.write(t.ddc.doc2stream(t.path, t.doc));
			super.execute(t);
		} catch (SAXException | ApplicationException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new ApplicationException("Failed to execute cor chain in serialization", e);
		}
	}
}
