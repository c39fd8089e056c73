/*
 * Manages JCR version labels and builds version-history listings for repository assets.
 * setLabelForABaseline parses a JSON array of path, version and label entries and attaches the
 * labels. It can also gather each path's history through getVersionHistoryForAPath, which collects
 * the version names, orders them with NodeUtils and hands each one to getSuccessorHistory to build
 * a detail map, including a rendition path chosen by getVersionRenditionPath, getRenditionPath and
 * getRendition. getLatestVersion picks the newest non-root version by creation date and backs
 * isVersionLabelLatest and the working-copy timestamp. RenditionMapping's static maps are
 * initialized at the start of each history listing, before any rendition lookup reads them.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DitaException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.LabelExistsVersionException;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;

import com.adobe.fmdita.xmleditor.utils.CommonUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an OSGi component under its own class so other services can have it injected; its
 * fields are constants and a logger, so calls keep no state between them.
 */
@Component(service =
{ VersionAndLabelUtils.class }, property =
{ "service.description=DXML Manage Label Utilities",
        "service.vendor=Adobe" })
public class VersionAndLabelUtils
{

    // Rendition node name used as the fallback whenever no web or mapped rendition is chosen.
    private static final String ORIGINAL = "original";

    private static final String LOCK_PROPERTY = "cq:drivelock";

    private final Logger logger = LoggerFactory.getLogger(VersionAndLabelUtils.class);

    // Property on jcr:content read for each entry's comment; when it is absent the comment is an
    // empty string.
    private final String VERSION_COMMENT = "cq:versionComment";

    // Fallback creator property, consulted by getVersionCreator only when cq:versionCreator is
    // absent.
    private final String LAST_MODIFIED_BY = "jcr:lastModifiedBy";

    // Preferred creator property; both creator lookups check it first.
    private final String VERSION_CREATOR = "cq:versionCreator";

    // Joined between a version path and a rendition name, e.g. versionPath + this + "original"
    // gives versionPath/jcr:content/renditions/original.
    private static final String JCR_CONTENT_RENDITIONS = "/jcr:content/renditions/";

    // Key looked up in a RenditionMapping output map to find the name of a custom rendition.
    private static final String AEMSITE = "AEMSITE";

    private static final String FORWARD_BRACKETS = "(";

    private static final String REVERSE_BRACKETS = ")";

    // Each array entry needs path, version and label strings, and label may hold several
    // comma-separated labels, e.g. "a,b" handles both. Without moveLabel, a label already on any
    // version of that history is left where it is and only missing labels are added; with
    // moveLabel true, each label is added with move enabled so it goes to the given version. The
    // result reports failed paths and labelExistInAll, which stays true only if every label
    // checked without moveLabel already existed.
    public Map<String, Object> setLabelForABaseline(String versionlist, Boolean versionData, Session session)
            throws JSONException, RepositoryException
    {

        // Failure lists are '|'-joined path strings, e.g. failures on /a and then /b give "/a|/b".
        String versionNotExist = "";
        String labelExistList = "";
        String path = "";
        Boolean labelExistInAll = true;
        // moveLabel is read afresh for each entry in the array.
        Boolean moveLabel = false;

        Map<String, Object> allVersionHistoryData = new HashMap<String, Object>();

        // Throws JSONException if versionlist is not a JSON array, before any label is touched.
        JSONArray jsonArr = new JSONArray(versionlist);

        for (int i = 0; i < jsonArr.length(); i++)
        {

            JSONObject jsonObj = jsonArr.getJSONObject(i);

            path = jsonObj.getString("path");
            String versionName = jsonObj.getString("version");
            String label = jsonObj.getString("label");

            moveLabel = false;
            if (jsonObj.has("moveLabel") && jsonObj.getBoolean("moveLabel"))
            {
                moveLabel = true;
            }

            // The lookup sits outside the try, so a path with no version history aborts the whole
            // call instead of being recorded in a failure list.
            VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);

            try
            {

                // A label without commas yields a one-element array; parts are not trimmed, so "a,
                // b" gives "a" and " b".
                final String[] labels = label.split(",");

                for (int j = 0; j < labels.length; j++)
                {
                    if (moveLabel == false)
                    {
                        // Searches the whole history for the label; a non-null result means it is
                        // already attached to some version, so nothing is added and it stays on
                        // that version.
                        final Version ver = NodeUtils.getNodeForWhichlabelExistsInNodeHistory(versionHistory,
                                labels[j]);
                        if (ver == null)
                        {
                            logger.debug("label does not exist in the version history {} ", labels[j]);
                            labelExistInAll = false;
                            // Move disabled here; the check above is what keeps an existing label
                            // from reaching this call.
                            versionHistory.addVersionLabel(versionName, labels[j], false);
                        }
                    }
                    else
                    {
                        // Move enabled, so the repository may take the label off whichever version
                        // held it and attach it to versionName.
                        versionHistory.addVersionLabel(versionName, labels[j], true);
                    }
                }

                // History is read after the labels are added, so the returned data shows them;
                // includeCurrent true adds the working-copy entry.
                if (versionData)
                {
                    final List<Map<String, Object>> versionHistoryData = getVersionHistory(session, path, true);
                    allVersionHistoryData.put(path, versionHistoryData);
                }
            }
            catch (LabelExistsVersionException ex)
            {
                logger.debug("unable to add label", ex);
                logger.error(ex.getMessage());
                labelExistList = labelExistList.length() == 0 ? labelExistList + path : labelExistList + "|" + path;
            }
            catch (VersionException ex)
            {
                logger.debug("unable to add label", ex);
                logger.error(ex.getMessage());
                versionNotExist = versionNotExist.length() == 0 ? versionNotExist + path : versionNotExist + "|" + path;
            }
        }

        final Map<String, Object> metadata = new HashMap<String, Object>();

        // Holds one history list per path whose labeling finished without an exception; the key is
        // present only when versionData is true.
        if (versionData)
        {
            metadata.put("allVersionHistoryData", allVersionHistoryData);
        }

        metadata.put("labelExistList", labelExistList);
        metadata.put("versionNotExist", versionNotExist);
        metadata.put("labelExistInAll", labelExistInAll);
        return metadata;
    }

    public List<Map<String, Object>> getVersionHistory(Session session, String path, Boolean includeCurrent)
    {
        return getVersionHistoryForAPath(session, path, includeCurrent);
    }

    // Defaults to leaving out the working-copy entry.
    public List<Map<String, Object>> getVersionHistory(Session session, String path)
    {
        return getVersionHistoryForAPath(session, path, false);
    }

    public Version getBaseVersion(Session session, String path)
    {
        return NodeUtils.getBaseVersion(session, path);
    }

    // Returns one detail map per version, in the order left by NodeUtils.sortVersions. Any
    // exception here, including a path without version history, is logged, and whatever entries
    // were built so far are returned, possibly an empty list.
    public List<Map<String, Object>> getVersionHistoryForAPath(Session session, String path, Boolean includeCurrent)
    {
        final List<Map<String, Object>> versionHistoryData = new ArrayList<Map<String, Object>>();

        try
        {
            // getRenditionPath reads RenditionMapping's static maps, so they are filled before the
            // first entry is built.
            RenditionMapping.initializeMap(session);

            final VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);

            final Version baseVersion = getBaseVersion(session, path);

            final String versionHistoryPath = versionHistory.getPath();

            // Children of the history node are the version nodes plus jcr:versionLabels and
            // jcr:rootVersion.
            final Node versionHistoryNode = session.getNode(versionHistoryPath);

            final NodeIterator nodeIter = versionHistoryNode.getNodes();

            final ArrayList<String> versionsList = new ArrayList<String>();
            // Stays "Current" unless a child's name equals the base version's name, which then
            // becomes the "(name)" marker text.
            String currentVersion = "Current".toString();

            while (nodeIter.hasNext())
            {
                final Node nextNode = nodeIter.nextNode();

                // The labels node and the root version are not user versions and are skipped; the
                // root version only adds the placeholder when includeCurrent is set.
                if (!nextNode.getName().equals("jcr:versionLabels") && !nextNode.getName().equals("jcr:rootVersion"))
                {
                    versionsList.add(nextNode.getName());

                    // E.g. with versions 1.0 and 1.1 and base version 1.1, currentVersion becomes
                    // "1.1".
                    if (nextNode.getName().equals(baseVersion.getName()))
                    {
                        currentVersion = nextNode.getName();
                    }

                }
                else if (nextNode.getName().equals("jcr:rootVersion") && includeCurrent)
                {
                    // the root version stands in for the working copy entry
                    versionsList.add("Current");
                }
            }

            final String[] versions = versionsList.toArray(new String[0]);

            // The order of the names after this call is the order of entries in the returned list.
            NodeUtils.sortVersions(versions);

            for (int i = 0; i < versions.length; i++)
            {
                Version version = null;

                Boolean isCurrent = false;
                // The placeholder maps to the base version and to the working-copy branch of
                // getSuccessorHistory.
                if (versions[i].equals("Current") && includeCurrent)
                {
                    version = baseVersion;
                    isCurrent = true;
                }
                else
                {
                    version = versionHistory.getVersion(versions[i]);
                    // With includeCurrent, only the placeholder entry carries the flag and stored
                    // versions are never marked current; without it, the stored version named like
                    // the base version is marked.
                    if (!includeCurrent)
                    {
                        isCurrent = version.getName().equals(baseVersion.getName());
                    }
                }

                // Passes the live node for path; getSuccessorHistory catches its own exceptions,
                // so a failing version only drops its own entry.
                getSuccessorHistory(version, versionHistoryData, versionHistory, isCurrent, session.getNode(path),
                        session, currentVersion, includeCurrent);
            }
            return versionHistoryData;

        }
        catch (final Exception ex)
        {
            logger.debug("Unable to get version details", ex);
            logger.warn(ex.getMessage());
        }
        return versionHistoryData;
    }

    // Decides by file extension alone, through FileUtils.
    public boolean isFileAudioOrVideo(String path)
    {
        if (FileUtils.isAudioFileExtension(path) || FileUtils.isVideoFileExtension(path))
        {
            return true;
        }
        return false;
    }

    // Appends one detail map for version to versionHistoryData instead of returning it. For the
    // working copy (includeCurrent and isCurrent), values come from the live node's jcr:content;
    // otherwise they come from the version's frozen node, its sorted labels and its creation date.
    // Both branches fill the same keys. Any exception is logged and the entry is left out.
    public void getSuccessorHistory(Version version, List<Map<String, Object>> versionHistoryData,
            VersionHistory versionHistory, Boolean isCurrent, Node resourcePath, Session session, String currentVersion,
            boolean includeCurrent)
    {

        try {
            Node jcrFrozenNode;
            Node jcrContent;
            if (includeCurrent && isCurrent)
            {
                // working copy: details are read from the live node instead of a frozen node
                final Map<String, Object> versionDetails = new HashMap<String, Object>();
                // includeCurrent is always true on this branch, so the name is "Current".
                versionDetails.put("name", getCurrentVersionName(includeCurrent, version));
                // The working copy has no labels of its own; labels belong to stored versions.
                versionDetails.put("labels", new ArrayList<String>());
                // Reusing the frozen-node variable lets the rendition and creator lookups below
                // treat the live node like a frozen one.
                jcrFrozenNode = resourcePath;
                versionDetails.put("originalfile", resourcePath.getPath());
                versionDetails.put("isditaasset", FileUtils.isDitaAsset(resourcePath.getPath()));
                versionDetails.put("isaudioorvideo", isFileAudioOrVideo(resourcePath.getPath()));
                jcrContent = jcrFrozenNode.getNode("jcr:content");

                final Node renditionsNode = getVersionRenditionPath(resourcePath, jcrContent, jcrFrozenNode, session);
                final String comment = jcrContent.hasProperty(VERSION_COMMENT)?jcrContent.getProperty(VERSION_COMMENT).getValue().toString() : "";
                String createdBy = getVersionCreator(jcrContent, jcrFrozenNode);
                // Gives 0 when the node has no version history or the lookup fails, so the
                // comparison below then keeps jcr:lastModified.
                long latestVersionTimestamp = getLatestVersionCreatedDate(session, resourcePath.getPath(), versionHistory);
                // Throws if jcr:lastModified is missing; the catch at the end then drops the
                // working-copy entry.
                final String created = jcrContent.getProperty("jcr:lastModified").getString();
                final Date createdDate = getDate(created);
                final String creationTime = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa").format(createdDate);
                // Takes the later of the two times, e.g. lastModified 5000 ms and newest version
                // 8000 ms give 8000 and its formatted text, so the working copy never shows as
                // older than the latest version.
                final Pair<Long, String> createdTimeStampDateString = latestTimestampFromVersionOrLastModifiedDate(createdDate.getTime(), latestVersionTimestamp, creationTime);
                final String creationDetails = createdTimeStampDateString.getValue() + " by " + createdBy;
                versionDetails.put("creationTime", createdTimeStampDateString.getKey());
                versionDetails.put("createdBy", createdBy);
                versionDetails.put("versionCreator", createdBy);
                // isCurrent is true here, so this always yields "(name)", e.g. "(1.1)", or
                // "(Current)" when no stored version matched the base.
                versionDetails.put("currentVersion", isCurrent ? "("+ currentVersion +")": "");
                versionDetails.put("creationDetails", creationDetails);
                versionDetails.put("comment", comment);
                versionDetails.put("rendition", renditionsNode.getPath());
                versionDetails.put("isCurrent", isCurrent);
                versionHistoryData.add(versionDetails);

            } else
            {
                final Map<String, Object> versionDetails = new HashMap<String, Object>();
                versionDetails.put("name", version.getName());

                // Sorted so the order does not depend on the repository, e.g. beta and alpha
                // become [alpha, beta].
                final String[] labels = versionHistory.getVersionLabels(version);
                Arrays.sort(labels);
                final List<String> versionLabels = Arrays.asList(labels);

                versionDetails.put("labels", versionLabels);

                final Calendar createdDate = version.getCreated();
                final String creationTime = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa")
                        .format(createdDate.getTime());

                jcrFrozenNode = version.getFrozenNode();
                versionDetails.put("originalfile", resourcePath.getPath());
                versionDetails.put("isaudioorvideo", isFileAudioOrVideo(resourcePath.getPath()));
                versionDetails.put("isditaasset", FileUtils.isDitaAsset(resourcePath.getPath()));
                jcrContent = jcrFrozenNode.getNode("jcr:content");

                final Node renditionsNode = getVersionRenditionPath(resourcePath, jcrContent, jcrFrozenNode, session);
                final String comment = jcrContent.hasProperty(VERSION_COMMENT)?jcrContent.getProperty(VERSION_COMMENT).getValue().toString() : "";
                // createdBy reads only cq:versionCreator, while versionCreator also falls back to
                // jcr:lastModifiedBy; each is stored under the keys set below.
                String createdBy = getVersionCreatedBy(jcrContent, jcrFrozenNode);
                String versionCreator = getVersionCreator(jcrContent, jcrFrozenNode);
                final String creationDetails = creationTime + " by " + versionCreator;

                // Stored as epoch milliseconds, the same form as the timestamp from the
                // working-copy branch.
                versionDetails.put("creationTime", createdDate.getTimeInMillis());
                versionDetails.put("createdBy", versionCreator);
                versionDetails.put("versionCreator", createdBy);
                versionDetails.put("currentVersion", isCurrent ? "("+ currentVersion +")": "");
                versionDetails.put("creationDetails", creationDetails);
                versionDetails.put("comment", comment);
                versionDetails.put("rendition", renditionsNode.getPath());
                versionDetails.put("isCurrent", isCurrent);
                versionHistoryData.add(versionDetails);
            }

        }
        catch (final Exception ex)
        {
            logger.debug("unable to get version history", ex);
            logger.error(ex.getMessage());
        }

    }

    // Returns the larger millisecond value with its formatted text, e.g. (5000, 8000) gives 8000;
    // equal inputs give that shared value. If formatting fails, the pair falls back to
    // currentLastModified and defaultDateString.
    public Pair<Long, String> latestTimestampFromVersionOrLastModifiedDate(long currentLastModified, long latestVersionDate, String defaultDateString) {
        long timestampValue = currentLastModified > latestVersionDate ? currentLastModified: latestVersionDate;
        try {
            final String creationTime = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aa")
                    .format(new Date(timestampValue));
            return new Pair<>(timestampValue, creationTime);
        } catch (Exception e) {
            logger.warn("Failed to get latest timestamp from version or last modified date", e);
            return new Pair<>(currentLastModified, defaultDateString);
        }
    }

    // Creation time in milliseconds of the version that getLatestVersion picks. Returns 0 when the
    // node has no version history or any lookup fails; when only the root version exists, the root
    // version's creation time is returned.
    public long getLatestVersionCreatedDate(Session session, String path, VersionHistory versionHistory) {
        try {
            BaselineRef latestVersion = getLatestVersion(session, path, false);
            final Version version = versionHistory.getVersion(latestVersion.activeVersion);
            final Calendar createdDate = version.getCreated();
            return createdDate.getTimeInMillis();
        } catch (Exception e) {
            logger.warn ("Failed to get latest version created date", e);
        }
        return 0;
    }

    // The only call passes includeCurrent true, so it yields "Current" there.
    private String getCurrentVersionName(boolean includeCurrent, Version version) throws RepositoryException
    {
        String name;
        if(includeCurrent)
        {
            name = "Current";
        }
        else
        {
            name = version.getName();
        }
        return name;
    }

    // Expects ISO-8601 text with milliseconds and a zone offset, the form JCR date strings take;
    // any parse failure is rethrown as ApplicationException.
    private Date getDate(String datetime) throws ApplicationException
    {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            return sdf.parse(datetime);
        } catch (Exception e) {
            throw new ApplicationException("Failed to get Date", e);
        }

    }

    // DITA assets use the renditions/original child of the given jcr:content. Other assets resolve
    // a path through getRenditionPath and fetch that node, which throws if the node does not
    // exist.
    public Node getVersionRenditionPath(Node resourcePath, Node jcrContent, Node jcrFrozenNode, Session session)
            throws RepositoryException, UnsupportedEncodingException
    {
        Node renditionsNode = null;
        if (FileUtils.isDitaAsset(resourcePath.getPath()))
        {
            renditionsNode = jcrContent.getNode("renditions/original");
        }
        else
        {
            final String renditionPath = getRenditionPath(jcrFrozenNode, jcrFrozenNode.getPath(), session);
            renditionsNode = session.getNode(renditionPath);
        }

        return renditionsNode;
    }

    // Reads only cq:versionCreator; a missing property or a repository error gives an empty
    // string.
    private String getVersionCreatedBy(Node jcrContent, Node jcrFrozenNode)
    {

        try
        {

            if (jcrContent.hasProperty(VERSION_CREATOR))
            {
                logger.debug("Fetching {} for {}", VERSION_CREATOR, jcrFrozenNode.getName());
                return jcrContent.getProperty(VERSION_CREATOR).getValue().getString();
            }

            return "";

        }
        catch (final RepositoryException e)
        {
            logger.warn("unable to fetch version creator");
            return "";
        }

    }

    // Order of preference is cq:versionCreator, then jcr:lastModifiedBy, then an empty string,
    // which is also returned on a repository error.
    private String getVersionCreator(final Node jcrContent, final Node jcrFrozenNode)
    {
        try
        {
            if (jcrContent.hasProperty(VERSION_CREATOR))
            {
                logger.debug("Fetching {} for {}", VERSION_CREATOR, jcrFrozenNode.getName());
                return jcrContent.getProperty(VERSION_CREATOR).getValue().getString();
            }
            else if (jcrContent.hasProperty(LAST_MODIFIED_BY))
            {
                logger.debug("Fetching {} for {}", LAST_MODIFIED_BY, jcrFrozenNode.getName());
                return jcrContent.getProperty(LAST_MODIFIED_BY).getValue().getString();
            }
            return "";
        }
        catch (final RepositoryException e)
        {
            logger.debug("unable to get version history", e);
            logger.warn("unable to fetch version creator");
            return "";
        }
    }

    // Starts from renditions/original and switches to the 1280 web JPEG if that node exists. When
    // the node has a dc:format mime type, the libs map and then the apps map may override it with
    // their AEMSITE rendition, so an apps match wins over a libs one. Without dc:format, or on any
    // error while reading the maps, the result is reset to the original rendition and the web
    // rendition is dropped.
    public String getRenditionPath(Node node, String versionPath, Session session)
            throws UnsupportedEncodingException, RepositoryException
    {
        final String webRendition = versionPath + "/jcr:content/renditions/cq5dam.web.1280.1280.jpeg";
        final String docEncoding = "UTF-8";
        String renditionUsed = versionPath + JCR_CONTENT_RENDITIONS + ORIGINAL;

        // Existence is checked on the URL-decoded path while the undecoded string is kept, e.g. a
        // %20 in versionPath is checked as a space.
        if (session.nodeExists(URLDecoder.decode(webRendition, docEncoding)))
        {
            renditionUsed = webRendition;
        }

        if (node.hasProperty("jcr:content/metadata/dc:format"))
        {
            try
            {
                final String mimetype = node.getProperty("jcr:content/metadata/dc:format").getString();

                if (RenditionMapping.remditionMapLibs.containsKey(mimetype))
                {

                    final HashMap<String, String> outputMap = RenditionMapping.remditionMapLibs.get(mimetype);
                    renditionUsed = getRendition(session, docEncoding, renditionUsed, versionPath, outputMap);
                }
                if (RenditionMapping.remditionMapApps.containsKey(mimetype))
                {
                    final HashMap<String, String> outputMap = RenditionMapping.remditionMapApps.get(mimetype);

                    renditionUsed = getRendition(session, docEncoding, renditionUsed, versionPath, outputMap);
                }
            }
            catch (final Exception e)
            {
                logger.debug("Failed to fetch rendition from rendition map use default", e);
                renditionUsed = versionPath + JCR_CONTENT_RENDITIONS + ORIGINAL;
            }
        }
        else
        {
            renditionUsed = versionPath + JCR_CONTENT_RENDITIONS + ORIGINAL;
        }
        return renditionUsed;
    }

    // Returns renditionUsed unchanged unless outputMap has an AEMSITE entry whose rendition node
    // exists under versionPath.
    public String getRendition(Session session, String docEncoding, String renditionUsed, String versionPath,
            HashMap<String, String> outputMap) throws RepositoryException, UnsupportedEncodingException
    {

        if (outputMap.containsKey(AEMSITE))
        {
            final String customRendition = outputMap.get(AEMSITE);
            final String customRenditionPath = versionPath + JCR_CONTENT_RENDITIONS + customRendition;
            if (session.nodeExists(URLDecoder.decode(customRenditionPath, docEncoding)))
            {
                renditionUsed = customRenditionPath;
            }
        }

        return renditionUsed;
    }

    // A label is removed only if it currently points at versionName; labels that are on other
    // versions or absent are logged and skipped. An unknown version name returns without changes,
    // and a VersionException on one label does not stop the rest. The history lookup itself throws
    // RepositoryException for an unversioned path.
    public void removeLabels(String path, @Nonnull List<String> labels, Session session, String versionName)
            throws RepositoryException
    {
        final VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
        Version version = null;
        try
        {
            version = versionHistory.getVersion(versionName);
        }
        catch (Exception e)
        {
            logger.warn("invalid version name or frozen node", e);
        }

        if (version == null)
        {
            logger.warn("invalid version name {}  or frozen node", versionName);
            return;
        }

        for (final String versionLabel : labels)
        {
            try
            {
                final Version targetVersion = NodeUtils.getNodeForWhichlabelExistsInNodeHistory(versionHistory,
                        versionLabel);
                if (targetVersion != null && targetVersion.getName().equals(version.getName()))
                {
                    logger.debug("removing label for {} ", versionName);
                    versionHistory.removeVersionLabel(versionLabel);
                }else {
                    logger.info(" did not find label {} ", versionLabel);
                }
            } catch (final VersionException e) {
                logger.warn("Label exception at removeLabels", e);
            }
        }
    }

    // Compares the name case-insensitively with the version getLatestVersion picks. Returns false
    // when the path does not exist, has no version history or a lookup fails.
    public boolean isVersionLabelLatest(String path, Session session, String versionName)
    {
        try
        {
            boolean isLatest = false;
            final BaselineRef reference = getLatestVersion(session, path, false);
            if (reference != null)
            {
                if (reference.selectedVersion.equalsIgnoreCase(versionName))
                {
                    isLatest = true;
                }
            }
            return isLatest;
        }
        catch (RepositoryException | DitaException e)
        {
            logger.warn("Error: in checking latest version (): ", e);
        }
        return false;
    }

    // Finds the newest non-root version by creation date and returns it as a BaselineRef with
    // active and selected names and its frozen node's path. A missing path throws DitaException. A
    // node without jcr:versionHistory yields null, or, with includeWorkingCopy, a jcr:rootVersion
    // reference on the node's own path.
    public BaselineRef getLatestVersion(Session session, String path, boolean includeWorkingCopy)
            throws DitaException, RepositoryException
    {
        final BaselineRef bref = new BaselineRef();
        if (session.nodeExists(path) == false)
        {
            logger.debug("Path does not exist {}", path);
            throw new DitaException("Path does not exist  " + path);
        }
        if (session.getNode(path).hasProperty("jcr:versionHistory") == false && includeWorkingCopy)
        {
            logger.debug("the path {} does not version history and we can include working copy", path);
            bref.path = path;
            bref.activeVersion = "jcr:rootVersion";
            bref.selectedVersion = "jcr:rootVersion";
            logger.debug("version selected for path {} is {} ", path, bref.activeVersion);
            return bref;
        } else if (session.getNode(path).hasProperty("jcr:versionHistory") == false && includeWorkingCopy == false){
            logger.debug("the path {} does not version history and we cannot include working copy", path);
            return null;
        }else
        {
            logger.debug("the path {} has version history", path);
        }
        final VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);

        final VersionIterator versionIterator = versionHistory.getAllVersions();

        Version latest = null;
        while (versionIterator.hasNext())
        {
            final Version version = versionIterator.nextVersion();
            if (version.getName().equals("jcr:rootVersion"))
            {
                continue;
            }
            // The first non-root version seeds latest; only a strictly later creation time
            // replaces it, so among equal times the first one iterated wins.
            if (latest == null)
            {
                latest = version;
            }
            final Date date_latest = latest.getCreated().getTime();
            final Date date_current = version.getCreated().getTime();
            if (date_latest.compareTo(date_current) < 0)
            {
                latest = version;
            }
        }

        // The history holds only the root version, so the same root reference as the working-copy
        // case is returned whatever includeWorkingCopy says.
        if (latest == null)
        {
            logger.debug("latest is null fallback to latest working copy for path {}", path);
            bref.path = path;
            bref.activeVersion = "jcr:rootVersion";
            bref.selectedVersion = "jcr:rootVersion";
            logger.debug("version selected for path {} is {} ", path, bref.activeVersion);
            return bref;
        }
        bref.activeVersion = latest.getName();
        bref.selectedVersion = latest.getName();
        // This path points into version storage, unlike the fallbacks above, which use the node's
        // own path.
        bref.path = latest.getFrozenNode().getPath();
        logger.debug("version selected for path {} is {} ", path, bref.activeVersion);
        return bref;
    }


    /** Creates a version of the asset with the label and comment; the version observation post-processes it once saved. */
    public void createVersionAndPostProcess(String path, String label, String comment, ResourceResolver resolver) throws Exception
    {
        Session session = resolver.adaptTo(Session.class);
        CommonUtils.createRevision(path, label, comment, resolver.getResource(path), session);
        // Saves any changes left pending in this session by the revision call.
        session.save();
    }
}
