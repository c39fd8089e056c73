/*
 * Post-processing step that gives a document an initial docstate in its metadata node and then
 * hands on to the next step. A value that is already present is left as it is. The new value is
 * the start state of the states profile looked up by path, or Draft.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.profiles.states.Profile;
import com.adobe.fmdita.profiles.states.ProfileService;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Node;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.xml.sax.SAXException;

/**
 * A document without a docstate gets the start state of the states profile of its folder
 * ("Draft" when there is none).
 */
public class CORDocstate extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			Node content = t.session.getNode(t.path).getNode(JcrConstants.JCR_CONTENT);
			Node metadata = JcrUtils.getOrAddNode(content, "metadata", JcrConstants.NT_UNSTRUCTURED);
			// Only a missing property is filled, so a state that is already set survives when the
			// document is processed again.
			if (!metadata.hasProperty("docstate")) {
				String docstate = "Draft";
				// A failed profile lookup is only logged at debug level and the default is kept;
				// unlike the repository errors around it, it does not stop the chain.
				try {
					Profile p = ProfileService.getProfileByPath(t.path, t.session);
					// A profile with a blank start state also falls back to Draft.
					if (p != null && StringUtils.isNotBlank(p.start)) {
						docstate = p.start;
					}
				} catch (Exception e) {
					log.debug("No states profile for {}, using Draft", t.path);
				}
				metadata.setProperty("docstate", docstate);
			}
		} catch (Exception e) {
			throw new ApplicationException("Failed to execute cor chain in docstate", e);
		}
		super.execute(t);
	}
}
