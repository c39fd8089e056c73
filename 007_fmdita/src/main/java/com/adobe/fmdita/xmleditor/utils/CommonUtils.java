/*
 * Groups helpers for JCR versioning, content checksums and permission checks on repository paths.
 * The versioning helpers work on a caller's Session: they read the base or latest version, add
 * labels to the base version, and create asset revisions, unlocking and relocking locked nodes
 * around the revision. The checksum helpers read a stored SHA-1 from asset metadata or compute one
 * from the original rendition binary or a version's content. The permission helpers resolve a path
 * through a ResourceResolver and return false when the resource does not exist. The static
 * version-string sorter orders dotted numeric names and moves "Current" to the end.
 */
package com.adobe.fmdita.xmleditor.utils;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.LatestVersionSelector;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Revision;
import com.day.cq.dam.commons.util.UIHelper;

import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.lock.LockManager;
import javax.jcr.security.AccessControlManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils
{
    private static Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * Returns null rather than throwing when the base version can't be read, for example for a
     * path that isn't versionable; the error is only logged at info level.
     */
    public Version getBaseVersion(Session session, String path)
    {
        Version baseVersion = null;
        try
        {
            VersionManager versionMgr = session.getWorkspace().getVersionManager();
            baseVersion = versionMgr.getBaseVersion(path);
        }
        catch (Exception ex)
        {
            logger.info("Error: Unable to get base version for '{}'", path,  ex);
        }
        return baseVersion;
    }

    /**
     * The label argument may hold several comma-separated labels, and each is added to the same
     * base version. Labels are not trimmed, so "a, b" adds "a" and " b". Repository errors are
     * logged and swallowed, so a caller can't tell whether any label was added.
     */
    public void addLabelsToVersion(Session session, String path, String label, String moveLabels)
    {
        try
        {
            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
            Version baseVersion = getBaseVersion(session, path);

            String[] labels = label.split(",");

            logger.info("Labels: {}", label);
            logger.info("Version name now: {}", baseVersion.getName());

            // Only the text "true", in any letter case, lets addVersionLabel move a label that
            // already sits on another version; any other value, null included, leaves the flag
            // false.
            boolean moveLabel = false;
            if ("true".equalsIgnoreCase(moveLabels))
            {
                moveLabel = true;
            }
            for (int j = 0; j < labels.length; j++)
            {
                versionHistory.addVersionLabel(baseVersion.getName(), labels[j], moveLabel);
            }
        }
        catch (VersionException ex)
        {
            logger.info("Error : Exception adding label to version: ", ex);
        }
        catch (UnsupportedRepositoryOperationException ex)
        {
            logger.info("Error: Exception adding label to version: ", ex);
        }
        catch (RepositoryException re)
        {
            logger.info("Error: Exception adding label to version: ", re);
        }
    }

    /**
     * Sorts in place with a pairwise exchange: dotted numeric names go in ascending order and
     * "Current" is pushed toward the end. For ["1.2", "Current", "1.10"], "1.2" and "1.10" stay in
     * place because 2 < 10, then "Current" is swapped with "1.10", giving ["1.2", "1.10",
     * "Current"].
     */
    public static void sortVersions(String[] versions)
    {
        for (int i = 0; i < versions.length; i++)
        {
            for (int j = i + 1; j < versions.length; j++)
            {
                // When position i holds "Current", it is swapped with every later entry, so it
                // moves back past each j.
                if (versions[i].equals("Current"))
                {
                    String temp = versions[i];
                    versions[i] = versions[j];
                    versions[j] = temp;
                }
                else if (!versions[j].equals("Current") && compareVersions(versions[i], versions[j]) == 1)
                {
                    String temp = versions[i];
                    versions[i] = versions[j];
                    versions[j] = temp;
                }
            }
        }
    }

    /**
     * Creates a DAM revision of the asset at path, records its version name, and clears the
     * "fmdita-newfile" marker. A locked node is unlocked so the revision can be created, then
     * locked again. Any exception is rethrown unchanged.
     */
    public static void createRevision(String path, String label, String comment, Resource res, Session session) throws Exception
    {
        if (label == null)
        {
            // A null label becomes empty, so the later isEmpty check can tell whether the caller
            // asked for a label.
            label = "";
        }
        LockManager lockManager = session.getWorkspace().getLockManager();
        Asset asset = res.adaptTo(Asset.class);
        try
        {
            Revision revision;
            if (lockManager.isLocked(path))
            {
                lockManager.unlock(path);
                revision = asset.createRevision(label, comment);
                // The lock is taken again as a deep lock that is not session-scoped, with the
                // longest possible timeout and this session's user ID as the owner info.
                lockManager.lock(path, true, false, Long.MAX_VALUE, session.getUserID());
            }
            else
            {
                revision = asset.createRevision(label, comment);
            }
            Version ver = revision.getVersion();
            String verName = ver.getName();
            String addedlabel = revision.getLabel();
            // Stores the new version's name on jcr:content as dxmlLastCreatedVersion.
            session.getNode(path + "/" + "jcr:content").setProperty("dxmlLastCreatedVersion", verName);
            // When no label was asked for but the revision's label contains the version name, the
            // version label named after the version is removed from the history.
            if (label.isEmpty() && addedlabel.contains(verName))
            {
                VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
                versionHistory.removeVersionLabel(verName);
            }
            if (session.getNode(path + "/" + "jcr:content").hasProperty("fmdita-newfile"))
            {
                session.getNode(path + "/" + "jcr:content").getProperty("fmdita-newfile").remove();
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Compares dot-separated integer segments from left to right and returns 1 only when o1 is
     * greater; equal and smaller both give 0, which is all sortVersions needs for its swap test.
     * Examples: "1.10" vs "1.2" gives 1 because 10 > 2; "1.2.1" vs "1.2" gives 1 because all
     * shared segments are equal and o1 is the longer string.
     */
    private static int compareVersions(String o1, String o2)
    {
        int fromIndex1 = 0;
        int fromIndex2 = 0;
        boolean flag = false;
        while (true)
        {
            // The flag is reset on each pass; it is set only when exactly one string has a further
            // dot after the current segment.
            flag=false;
            int d1 = o1.indexOf(".", fromIndex1);
            int d2 = o2.indexOf(".", fromIndex2);
            if (d1 == -1 && d2!=-1)
            {
                flag=true;
            }
            if(d2 == -1 && d1!=-1)
            {
                flag=true;
            }

            // A segment runs up to the next dot or, with no dot left, to the end of the string.
            String s1 = ((fromIndex1 != d1) && (d1 != -1)) ? o1.substring(fromIndex1, d1) : o1.substring(fromIndex1);
            String s2 = ((fromIndex2 != d2) && (d2 != -1)) ? o2.substring(fromIndex2, d2) : o2.substring(fromIndex2);
            int num1 = Integer.parseInt(s1);
            int num2 = Integer.parseInt(s2);
            if (num1 != num2)
            {
                return (num1 > num2 ? 1 : 0);
            }
            // Once the segments match and only one string goes on, the longer string ranks higher.
            // "1.2.1" vs "1.2" reaches this with segment 2 on both sides and returns 1.
            if(flag)
            {
                return (o1.length() > o2.length() ? 1 : 0);
            }
            if (d1 == -1 && d2 == -1)
            {
                return 0;
            }
            fromIndex1 = d1 + 1;
            fromIndex2 = d2 + 1;
        }
    }
    /**
     * Uses LatestVersionSelector to pick the active version name for the path, then looks that
     * name up in the path's version history. Any failure is wrapped in ApplicationException.
     */
    public Version getLatestVersion(String path, Session session) throws ApplicationException
    {
        try
        {
            VersionSelector versionSelector = new LatestVersionSelector(session);
            BaselineRef baselineRef = versionSelector.select(path);
              return  session.getWorkspace().getVersionManager().getVersionHistory(path).getVersion(baselineRef.activeVersion);
        }
        catch (Exception e)
        {
           throw new ApplicationException("Failed to get latest version " + e.getMessage(), e);
        }
    }
    /**
     * Reads the stored SHA-1 from the dam:sha1 property of jcr:content/metadata; nothing is
     * computed here.
     */
    public String getSha(Node node) throws ApplicationException
    {
        try
        {
            Node metaDataNode  =  node.getNode("jcr:content/metadata");
            return  metaDataNode.getProperty("dam:sha1").getString();
        }
        catch (Exception e)
        {
            throw new ApplicationException("Failed to get sha " + e.getMessage(), e);
        }
    }
    /**
     * Computes the SHA-1 hex digest of the original rendition's jcr:data binary, for comparison
     * with a stored value such as the one from getSha.
     */
    public String calculateSha(Node node) throws ApplicationException
    {
        try
        {
            Node dataNode = node.getNode("jcr:content/renditions/original/jcr:content");
            InputStream data = dataNode.getProperty("jcr:data").getBinary().getStream();
            String sha =  DigestUtils.sha1Hex(data);
            logger.debug("current sha for path {} jcr:content/renditions/original/jcr:content jcr:data binary is {} ", node.getPath(), sha);
            return  sha;
        }
        catch (Exception e)
        {
            logger.debug("failed to calculate sha ", e);
            throw new ApplicationException("Failed to calculate sha " + e.getMessage(), e);
        }
    }
    /**
     * Expects node to be a version's frozen node, since its parent is cast to Version.
     */
    public String calculateFrozenNodeSha(Node node, String basePath) throws ApplicationException
    {
        try
        {
            Session session = node.getSession();
            InputStream data;
            // In UUID mode, when content has no fmUuid property, it is read through the UUID
            // resource reader, with a UuidConverter set, before hashing; otherwise the raw
            // original rendition binary is hashed.
            if (Environment.isUUID() && !node.getNode("jcr:content").hasProperty("fmUuid"))
            {
                ResourceFactory rf = ResourceFactory.getInstance(session);
                JcrResource resource = (JcrResource) ReferenceFactory.getInstance().getReference(null, basePath).accept(
                        rf);
                resource.getDdc_reader().setConverter(UuidConverter.getinstance(session));
                data = resource.readVersionAsStream((Version) node.getParent());
            }
            else
            {
                Node dataNode = node.getNode("jcr:content/renditions/original/jcr:content");
                data = dataNode.getProperty("jcr:data").getBinary().getStream();
            }
            return DigestUtils.sha1Hex(data);
        }
        catch (Exception e)
        {
            throw new ApplicationException("Failed to calculate sha " + e.getMessage(), e);
        }
    }
    /**
     * Checks the JCR removeNode privilege on the resource; a path that doesn't resolve gives
     * false.
     */
    public Boolean hasDeletePermission(String path, ResourceResolver resolver) throws RepositoryException
    {
        Resource resource = resolver.getResource(path);
        if (resource != null)
        {
            Session session = resolver.adaptTo(Session.class);
            AccessControlManager acm = session.getAccessControlManager();
            return uiHelperHasPermissionWrapper(resource, acm, "{http://www.jcp.org/jcr/1.0}removeNode");
        }
        return false;
    }

    /**
     * Both "create" and "delete" must be granted through ACLUtils; the loop returns false at the
     * first one missing, and a path that doesn't resolve also gives false.
     */
    public Boolean hasDuplicatePermission(String path, ResourceResolver resolver) throws RepositoryException
    {
        Resource resource = resolver.getResource(path);
        String[] permissionsRequired = { "create", "delete" };
        if (resource != null)
        {
            Session session = resolver.adaptTo(Session.class);
            AccessControlManager acm = session.getAccessControlManager();
            for (String permission: permissionsRequired)
            {
                if (!ACLUtils.getPermission(path, permission, acm))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Every UIHelper privilege check in this class goes through this instance method.
     */
    public Boolean uiHelperHasPermissionWrapper(Resource resource, AccessControlManager acm, String privilege) throws RepositoryException
    {
        return UIHelper.hasPermission(acm, resource, privilege);
    }

    /**
     * Checks the JCR addChildNodes privilege; unlike hasDeletePermission, it logs
     * RepositoryException and returns false instead of throwing.
     */
    public Boolean hasAddNodesPermission(String path, ResourceResolver resolver)
    {
        try
        {
            Resource resource = resolver.getResource(path);
            if (resource != null)
            {
                Session session = resolver.adaptTo(Session.class);
                AccessControlManager acm = session.getAccessControlManager();
                return uiHelperHasPermissionWrapper(resource, acm, "{http://www.jcp.org/jcr/1.0}addChildNodes");
            }
        }
        catch (RepositoryException ex)
        {
            logger.error(String.format("Failed to fetch ACM privileges for %s", path), ex);
        }

        return false;
    }

}
