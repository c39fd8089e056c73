/*
 * Post-processing chain link that creates a version of the file at ppData.path when
 * ImportServletUtils reports that a new file needs one, saving all sessions first, and continues
 * the chain whether versioning was skipped, ran or failed.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.xml.sax.SAXException;

public class CORVersionCreation extends CORDefaultPostProcess {

	@Override
	public void execute(CORPostProcessPOJO ppData) throws ApplicationException, SAXException {
		try {
			Session userSession = ppData.getUserOrAdminSession();
			ResourceResolver resolver = ppData.getUserOrAdminResolver();
	
			String xmlpath = ppData.path;
			// The last-modified user is passed only when ppData.userSession is null; with a user
			// session the name is left empty.
			String username = ppData.userSession == null ? ppData.lastModifiedUser : "";
			boolean createVersion = ImportServletUtils.getInstance().isVersionToBeCreatedForNewFile(xmlpath, userSession);
			// When no version is needed, this hands over to the remaining links of the chain
			// and returns early.
			if (!createVersion) {
				super.execute(ppData);
				return;
			}
	
			try {
				log.debug("creating version for {}", ppData.path);
				ppData.saveAllSession();
				NodeUtils.handlePostProcessCreateVersion(userSession, resolver, xmlpath, username);
			} catch (Exception e) {
				log.warn("Error: Unable to create version for {} due to ", xmlpath, e);
			} finally {
				super.execute(ppData);
			}
		} catch (SAXException|ApplicationException ex) {
            throw ex;
        } catch (Exception ex) {
            log.debug(ex.getMessage(), ex);
            throw new ApplicationException("Failed to execute cor chain in version creatoin", ex);
		}

	}

}
