/*
 * Creates a topic by copying a template topic and replacing its title. The two shorter create
 * overloads fill in defaults and delegate to the full one. The full overload picks a free target
 * path, edits the node found by getTitleXPath, and writes the result through the asset manager.
 * Subclasses can override getTitleXPath to address the title of other topic shapes.
 */
package com.adobe.fmdita.ditatopic;

import java.io.InputStream;

import javax.jcr.ItemExistsException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.w3c.dom.Node;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.templates.ICreateTemplate;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.UUIDExistsException;

/**
 * Creates a DITA topic from a template topic, with a new title.
 */
public class CreateDitaTopic implements ICreateTemplate {

	/**
	 * Set through setCreateUnique and read only by the boolean-returning create, which passes it
	 * on.
	 */
	private boolean createUnique;

	/** @return XPath of the title element whose text is replaced */
	protected String getTitleXPath() {
		return "/*[contains(@class, 'topic/topic')]/*[contains(@class, 'topic/title')]";
	}

	@Override
	public void setCreateUnique(final boolean createUnique) {
		this.createUnique = createUnique;
	}

	@Override
	public boolean create(final Session session, final String title, final String path, final String resSrcPath,
			final ResourceResolver resourceResolver) throws ApplicationException, RepositoryException, UUIDExistsException {
		// Always returns true; failures surface as exceptions instead.
		create(session, title, path, resSrcPath, resourceResolver, createUnique);
		return true;
	}

	@Override
	public void create(Session session, String title, String path, String resSrcPath, ResourceResolver resourceResolver,
			Boolean createUnique) throws ApplicationException, UUIDExistsException, RepositoryException {
		// Passes createPropertiesFile as true and a fresh asset manager built from the resolver.
		create(session, title, path, resSrcPath, resourceResolver, createUnique, true,
				new AssetManagerFacade(resourceResolver));
	}

	/**
	 * Writes the template's content with the title replaced to path. When a file exists there, a
	 * numbered name is used if createUnique is set; otherwise ItemExistsException is thrown.
	 * createPropertiesFile is not used by this creator.
	 */
	@Override
	public void create(final Session session, final String title, final String path, final String resSrcPath,
			final ResourceResolver resourceResolver, final Boolean createUnique, final boolean createPropertiesFile,
			AssetManagerFacade assetMgr) throws ApplicationException, RepositoryException, UUIDExistsException {
		String target = path;
		if (session.nodeExists(target)) {
			if (!Boolean.TRUE.equals(createUnique)) {
				throw new ItemExistsException("A file already exists at " + path);
			}
			// The number goes before the extension, e.g. /f/t.dita taken gives /f/t_1.dita, then
			// /f/t_2.dita.
			String base = FilenameUtils.removeExtension(path);
			String ext = FilenameUtils.getExtension(path);
			int i = 1;
			while (session.nodeExists(target)) {
				target = base + "_" + i++ + (ext.isEmpty() ? "" : "." + ext);
			}
		}
		try {
			DitaDoc template = new DitaDoc(session.getNode(resSrcPath));
			Node titleNode = (Node) template.query(getTitleXPath(), XPathConstants.NODE);
			// When no node matches the XPath, or title is null, the template content is written
			// unchanged.
			if (titleNode != null && title != null) {
				titleNode.setTextContent(title);
			}
			try (InputStream in = template.serialize()) {
				assetMgr.createAsset(target, in, "application/xml", true);
			}
		} catch (RepositoryException e) {
			// Repository errors are rethrown as they are; others are wrapped with the target and
			// source paths.
			throw e;
		} catch (Exception e) {
			throw new ApplicationException("Unable to create " + target + " from " + resSrcPath, e);
		}
	}
}
