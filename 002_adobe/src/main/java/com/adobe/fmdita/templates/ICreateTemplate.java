/*
 * Defines the calls that create a file from a template source path, as three create overloads,
 * each adding more options than the last.
 */
package com.adobe.fmdita.templates;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.UUIDExistsException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

public interface ICreateTemplate {

    public void setCreateUnique(final boolean createUnique);

    /**
     * This is the shortest form; CreateDitaMap implements it by calling the six-argument form with
     * createUnique set to true.
     */
    public boolean create(final Session session, final String title, final String path,
                          final String resSrcPath, final ResourceResolver resourceResolver)
            throws ApplicationException, RepositoryException, UUIDExistsException;

	public void create(Session session, String title, String path,
			String resSrcPath, ResourceResolver resourceResolver,
			Boolean createUnique) throws ApplicationException,
			UUIDExistsException, RepositoryException;

	/**
	 * This is the full form; TemplatesMigration calls it with createUnique true,
	 * createPropertiesFile false and its own asset manager.
	 */
	public void create(final Session session, final String title,
			final String path, final String resSrcPath,
			final ResourceResolver resourceResolver, final Boolean createUnique, final boolean createPropertiesFile,
			AssetManagerFacade assetMgr) throws ApplicationException, RepositoryException, UUIDExistsException;

}
