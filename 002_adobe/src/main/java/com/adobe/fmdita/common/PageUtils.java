package com.adobe.fmdita.common;

import com.adobe.fmdita.output.PageOverwriteStrategy;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.PageManager;
import com.day.cq.wcm.api.WCMException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;

public class PageUtils {

    private final ResourceResolver resourceResolver;
    private final PageManager pageManager;
    private final SanitizeNodeName sanitizeNodeName;

    /**
     * Creates a new PageUtils instance.
     * @param resourceResolver The resource resolver instance to be used.
     * @param sanitizeNodeName The sanitizeNodeName instance.
     */
    public PageUtils(ResourceResolver resourceResolver, SanitizeNodeName sanitizeNodeName) {
        this.resourceResolver = resourceResolver;
        this.sanitizeNodeName = sanitizeNodeName;
        pageManager = resourceResolver.adaptTo(PageManager.class);
    }

    /**
     * Creates a new PageUtils instance.
     * @param resourceResolver The resource resolver instance to be used.
     */
    public PageUtils(ResourceResolver resourceResolver) {
        this.resourceResolver = resourceResolver;
        this.sanitizeNodeName = OSGIServiceUtil.getService(PageUtils.class, SanitizeNodeName.class);
        pageManager = resourceResolver.adaptTo(PageManager.class);
    }

    /**
     * Creates a new page hierarchy from a given absolute page path.
     * @param absPath                  The absolute page path.
     * @param intermediatePageTemplate the intermediate page template.
     * @param pageTemplate             The page template.
     * @param autoSave                 True to automatically save , false otherwise.
     * @return True if the pages were created successfully , false otherwise.
     * @throws WCMException
     */
    public boolean createPath(String absPath, String intermediatePageTemplate, String pageTemplate, Boolean autoSave) throws WCMException {
        // Empty segments from a leading, trailing or doubled slash are skipped below, so "/a//b/"
        // builds only /a and /a/b.
        String[] pathParts = MiscUtils.split(absPath, "/");
        String templateName;
        String path = "/";

        for (int i = 0; i < pathParts.length; i++) {

            if(!pathParts[i].isEmpty()) {
                // The sanitized name is used both to look up and to create the node, so a later
                // call with the same raw segment finds the page made earlier instead of creating a
                // duplicate.
                String thisPart = sanitizeNodeName.getValidNodeName(pathParts[i]);

                // FilenameUtils.concat may return platform separators; converting back to "/"
                // keeps the value a valid repository path on any OS.
                String presentPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(path, thisPart));

                Resource resource = resourceResolver.getResource(presentPath);
                // Existing nodes are never replaced or checked for type; the walk only descends
                // through them.
                if (resource == null) {

                    // If this is an intermediate node , then go with intermediate template name ( for page folders).
                    // Else go with the actual page template.
                    templateName = (i < pathParts.length - 1)?
                            intermediatePageTemplate
                            : pageTemplate;

                    Page dummy = pageManager.create(
                            path, thisPart, templateName, thisPart, autoSave);
                    if (dummy == null) {
                        // Returning here leaves any ancestors already created in place; with
                        // autoSave false they stay unsaved in the resolver.
                        return false;
                    }
                }
                // Advancing only after a successful lookup or create keeps "path" as the parent of
                // the next segment.
                path = presentPath;
            }
        }
        return true;
    }

    /**
     * Creates a page if not present otherwise ,handles existing pages according to the passed page overwrite strategy.
     * @param parentPath        The parent path.
     * @param pageName          The page name.
     * @param templatePath      The page template path.
     * @param pageTitle         The page title.
     * @param overwriteStrategy The overwrite strategy.
     * @param autoSave          True if the changes have to be automatically persisted.
     * @return The Newly created / reused page.
     * @throws WCMException
     */
    public Page createPage(String parentPath, String pageName, String templatePath, String pageTitle, PageOverwriteStrategy overwriteStrategy, Boolean autoSave, Boolean noVersionOnDeletion) throws WCMException {

        String pagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(parentPath, pageName));
        Resource pageResource = resourceResolver.getResource(pagePath);
        Page page;

        // A null overwrite strategy, or ReuseExisting, returns the existing page untouched.
        if (pageResource != null) {

            page = pageManager.getPage(pagePath);
            // Inverted so that a true noVersionOnDeletion disables keeping a version of the
            // deleted page.
            Boolean shouldArchiveDeletedPages = !noVersionOnDeletion;

            if (overwriteStrategy != null) {
                switch (overwriteStrategy) {
                    case DeleteExisting:
                        // Deletion must come first; creating with the same name while the old page
                        // exists would not reuse the path.
                        pageManager.delete((page.adaptTo(Resource.class)), false, autoSave, shouldArchiveDeletedPages);
                        page = pageManager.create(parentPath, pageName, templatePath, pageTitle, autoSave);
                        break;
                    case CreateRevision:
                        // CreateRevision keeps the current page and only records a version of it
                        // before the caller changes it.
                        pageManager.createRevision(page);
                        break;
                    case ReuseExisting:
                        break;
                }
            }
        } else {
            page = pageManager.create(parentPath, pageName, templatePath, pageTitle, autoSave);
        }
        return page;
    }

    /**
     * Creates a new page with a unique name .
     * @param parentPath    The parent path.
     * @param pageNameHint  The page name hint.
     * @param templatePath  The page template.
     * @param pageTitle     The page title.
     * @param autoSave      True if auto save is to be enabled.
     * @throws WCMException
     * @throws RepositoryException
     */
    public Page createPageWithUniqueName(String parentPath, String pageNameHint, String templatePath, String pageTitle, Boolean autoSave) throws WCMException, RepositoryException {

        // The unique name is derived from the current children of the parent node, so parentPath
        // must already exist as a JCR node.
        String uniquePageName = NodeUtils.getUniqueNodeName(resourceResolver.adaptTo(Session.class).getNode(parentPath), pageNameHint);
        return pageManager.create(parentPath, uniquePageName, templatePath, pageTitle, autoSave);
    }

    /**
     * Retrieve resource resolver.
     */
    public ResourceResolver getResourceResolver() {
        return this.resourceResolver;
    }

    /**
     * Deletes the page.
     * @param pagePath The page path.
     * @throws WCMException
     */
    public void deletePage(String pagePath, Boolean autoSave) throws WCMException {
        Resource pageResource = resourceResolver.getResource(pagePath);
        // A missing page yields a null resource, which is handed to delete unchecked.
        pageManager.delete(pageResource, autoSave);
    }

    /**
     * Get page given page path
     */
    public Page getPage(String pagePath) {
        // The resource check lets a missing path return null without consulting the page manager.
        return (resourceResolver.getResource(pagePath) != null)? pageManager.getPage(pagePath) : null;
    }

    /**
     * Persist the changes by the underlying resource resolver.
     * @throws PersistenceException
     */
    public void commit() throws PersistenceException {
        resourceResolver.commit();
    }

}
