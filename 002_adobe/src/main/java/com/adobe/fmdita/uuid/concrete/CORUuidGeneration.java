/*
 * Post-processing chain link that makes sure ppData carries a UUID, reusing one from uuidRetriever
 * and generating one only when none is found, then records its resource path in the fmUuid
 * property of the node's jcr:content child and continues the chain.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Node;

import org.xml.sax.SAXException;

public class CORUuidGeneration extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO ppData) throws ApplicationException, SAXException {
		try {
			// The node is fetched before any UUID work, so a missing node or jcr:content child
			// fails early and is wrapped into an ApplicationException below.
			Node jcrContentNode = ppData.session.getNode(ppData.path).getNode("jcr:content");
	
			if (ppData.uuid == null) {
				ppData.uuid = ppData.uuidRetriever.retrieveUuid(ppData.path, ppData.session);
			}
			if (ppData.uuid == null) {
				ppData.uuid = ppData.uuidGenerator.generateNew(ppData.path, ppData.session);
			}
			
			ppData.mds.removeValue(ppData.path, true);
			Reference ref = ReferenceFactory.getInstance().getReference(null, ppData.path);
			// The UUID's own mds entry is removed only when ppData.path itself parses as a
			// UuidReference; a plain path removes just the path entry above.
			if (ref instanceof UuidReference) {
				ppData.mds.removeValue(ppData.uuid.getResourcePath(), false);
			}

			jcrContentNode.setProperty("fmUuid", ppData.uuid.getResourcePath());
			super.execute(ppData);
		} catch (SAXException|ApplicationException ex) {
            throw ex;
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            throw new ApplicationException("Failed to execute cor chain in uuid generation", ex);
		}
	}

}
