/*
 * Post-processing chain link that, when Environment.isCLOUD() holds, asks ReProcessAssetHandler to
 * reprocess the asset at ppData.path and then hands ppData to the rest of the chain through
 * super.execute; SAX and application errors pass through, and any other exception is wrapped.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.xml.sax.SAXException;

public class CORTriggerReprocessing  extends CORDefaultPostProcess {

	@Override
    public void execute(CORPostProcessPOJO ppData) throws ApplicationException, SAXException {
		try {
        	if(Environment.isCLOUD()) {
				log.info("[POSTPROCESSING] Reprocessing assets only in cloud for payload : {}", ppData.path);
        		// The session-bound call is tried first, and any RuntimeException from it falls
        		// back to the service-user variant; an exception thrown by that fallback is
        		// wrapped below.
        		try {
					ReProcessAssetHandler.getInstance().startReprocessHandler(ppData.session, ppData.path); // use this if path is there in pp data
				} catch(RuntimeException e) {
					log.info("[POSTPROCESSING] Reprocessing assets only in cloud for payload : {} with SERVICE USER", ppData.path);
					ReProcessAssetHandler.getInstance().startReprocessHandlerWithServiceUser(ppData.path);
				}

        	}

        	super.execute(ppData);
		} catch (SAXException|ApplicationException ex) {
            throw ex;
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            throw new ApplicationException("Failed to execute cor chain in retrigger post processing", ex);
		}
	}

}
