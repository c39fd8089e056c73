/*
 * Guard step that asks the PathFilteredPostProcess service for the ignored paths and stops the
 * chain for a matching document. When the service is absent, the chain goes on.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.postprocess.PathFilteredPostProcess;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import org.xml.sax.SAXException;

/** Ends the chain for a path below one of the paths that post-processing ignores. */
public class CORFilterIgnoredPaths extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			PathFilteredPostProcess filter = OSGIServiceUtil.getService(CORFilterIgnoredPaths.class, PathFilteredPostProcess.class);
			// The match is a plain string prefix test, so an ignored path /content/a also matches
			// /content/abc.
			if (filter != null && filter.getIgnoredPaths(t.session).stream().anyMatch(t.path::startsWith)) {
				log.info("Post processing ignored for {}", t.path);
				// Returning here skips super.execute, so stage is not incremented and no later
				// step runs.
				return;
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to execute cor chain in filter ignored paths", e);
		}
		super.execute(t);
	}
}
