package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.xml.sax.SAXException;

/** Starts the host's asset update workflow on the document; a failure does not stop the chain. */
public class CORDamUpdateAsset extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			ReProcessAssetHandler handler = ReProcessAssetHandler.getInstance();
			// When no handler is available the update is skipped, and the chain still goes on.
			if (handler != null) {
				handler.triggerDamUpdateWorkflow(t.session, t.path);
			}
		} catch (Exception e) {
			// Only logged, so a failed workflow start never stops the later steps.
			log.warn("Unable to start asset update for {}", t.path, e);
		}
		super.execute(t);
	}
}
