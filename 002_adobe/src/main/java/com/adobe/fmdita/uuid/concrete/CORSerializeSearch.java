/*
 * Runs the search serializer on the asset node when one is configured and then continues the
 * chain. With no serializer the step is skipped and the chain goes on.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.service.DITASearchSerializer;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Session;

import org.xml.sax.SAXException;

public class CORSerializeSearch extends CORDefaultPostProcess {
	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			Session session = t.session; 
			String xmlpath = t.path;
			DITASearchSerializer serializer = t.serializer;
			if (serializer == null) {
				log.warn("Skipping serialize search for {}", xmlpath);
				super.execute(t);
			} else {
				try {
					serializer.serialize(session.getNode(xmlpath));
				} catch (Exception e) {
					log.warn("Error: Unable to serialize dita file {} due to", xmlpath, e);
					return;
				}
				super.execute(t);
			}
		} catch (SAXException | ApplicationException e) {
			throw e;
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			throw new ApplicationException("Failed to execute cor chain in serialize search", e);
		}
	}
}
