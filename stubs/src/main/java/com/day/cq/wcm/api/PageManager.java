// Stand-in for a host API (page API: the page manager), written from this project's callers.
package com.day.cq.wcm.api;

import java.util.Calendar;
import java.util.Collection;
import org.apache.sling.api.resource.Resource;

public interface PageManager {

    Page getPage(String path);

    Page create(String parentPath, String pageName, String template, String title, boolean autoSave)
            throws WCMException;

    void delete(Page page, boolean shallow, boolean autoSave) throws WCMException;

    void delete(Resource resource, boolean shallow) throws WCMException;

    void delete(Resource resource, boolean shallow, boolean autoSave, boolean archive) throws WCMException;

    /** Copies the resource to destination, ordered before beforeName (at the end if null). */
    Resource copy(Resource resource, String destination, String beforeName, boolean shallow, boolean resolveConflict)
            throws WCMException;

    Revision createRevision(Page page) throws WCMException;

    /** The revisions of the page at path, those made at or after cal only (all if null). */
    Collection<Revision> getRevisions(String path, Calendar cal) throws WCMException;
}
