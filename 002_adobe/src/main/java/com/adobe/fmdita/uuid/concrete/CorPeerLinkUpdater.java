/*
 * Post-processing chain link that replaces ppData.doc with the document returned by
 * DomUtils.addIdsToAllPeerLinks and then continues the chain; SAX and application errors pass
 * through, while any other exception is wrapped in an ApplicationException.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.DomUtils;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.xml.sax.SAXException;

public class CorPeerLinkUpdater extends CORDefaultPostProcess {

    @Override
    public void execute(CORPostProcessPOJO ppData) throws ApplicationException, SAXException {
        try {
            log.info("currently processing peer links for path {} ", ppData.path);
            ppData.doc = DomUtils.addIdsToAllPeerLinks(ppData.doc);
            super.execute(ppData);
        } catch (SAXException|ApplicationException ex) {
            throw ex;
        } catch (Exception ex) {
            // Catching All exceptions.
            throw new ApplicationException("Failed to execute cor chain in doc id modifier", ex);
        }
    }

}
