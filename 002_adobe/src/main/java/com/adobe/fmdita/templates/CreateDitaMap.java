/*
 * Creates DITA map files with the creation logic inherited from CreateDitaTopic, changing only
 * where the title is found and how the short create call is handled.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.ditatopic.CreateDitaTopic;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.UUIDExistsException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

public class CreateDitaMap extends CreateDitaTopic {
    @Override
    protected String getTitleXPath() {
        // Finds the title child of the root element by its DITA class tokens rather than by
        // element names.
        return "/*[contains(@class, 'map/map')]/*[contains(@class, 'topic/title')]";
    }

    @Override
    public boolean create(final Session session, final String title, final String path,
                                 final String resSrcPath, final ResourceResolver resourceResolver) throws ApplicationException, RepositoryException, UUIDExistsException {
        // Delegates with createUnique set to true, and returns true whenever no exception is
        // thrown.
        create(session, title, path, resSrcPath, resourceResolver, true);
        return true;
    }
}
