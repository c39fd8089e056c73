/*
 * Static helpers for the publish workflow. They read metadata properties from a source node,
 * optionally through a baseline version, and build a PublishContext from a Preset. They also parse
 * the incremental file list from workflow metadata, filter topic and page lists, copy TOC metadata
 * onto nodes, zip a disk folder into an asset and turn a DITA document's xtrf attribute into a
 * repository path. The methods are mostly independent: getPropListWithBaseline passes
 * getVersionPathFromBaseline's result to getPropList, and getDeleteCandidates relies on
 * isChildPath. The only shared field is the Gson instance.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.VersionSelector;
import com.adobe.fmdita.baselines.VersionSelectorFactory;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.output.Defaults;
import com.adobe.fmdita.output.GenerationMapper;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.Job;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;

public class WorkflowUtils {

    public static final String OVERRIDE_ELEMENT_MAPPING     = "output.mapping";
    public static final String AEM_SITE_PAGE_LIMIT          = "aemsite.pagelimit";
    public static final String AEM_SITE_PAGE_TITLE          = "aemsite.pagetitle";
    public static final String TEMP_HTML_OUT_DIR            = "/var/dxml/basicHtml";
    public static final String PARENT_MAP_PATH              = "mapParent";
    public static final String SOURCE_PATH                  = "sourcePath";
    public static final String ROOT_MAP_UUID                = "rootMapUUID";
    public static final String TOPIC_ID_UUID                = "topicidUUID";
    public static final String TEMP_FMPS_HTML5_DIR          = "/var/dxml/html5";
    public static final String FMPS_VERSION                 = "fmps.version";
    public static final String MIME_TYPE_ZIP                = "application/zip";
    public static final String OUTPUT_NOTIFICATION          = "output.notification";
    public static final String WORKFLOW_OPERATION           = "operation";
    public static final String WORKFLOW_OUTPUT_HISTORY_PATH = "outputHistoryPath";
    /**
     * The pwg- values and WORKFLOW_STEP_ values are plain string keys; nothing in these helpers
     * reads them except MIME_TYPE_ZIP, used by zipDiskFiles.
     */
    public static final String WORKFLOW_META_OUTPUT         = "pwg-operation";
    public static final String WORKFLOW_META_SOURCE_PATH    = "pwg-sourcePath";
    public static final String WORKFLOW_META_PRESET         = "pwg-preset";
    public static final String WORKFLOW_META_FILE_LIST      = "pwg-fileList";
    public static final String WORKFLOW_PUBLISH_CONTEXT     = "pwg-publishContext";
    public static final String WORKFLOW_PUBLISH_OUTPUT      = "pwg-publishOutput";
    public static final String WORKFLOW_SITE_OUTPUT         = "pwg-siteOutput";
    public static final String WORKFLOW_SUCCESS             = "pwg-success";
    public static final String WORKFLOW_START_TIME          = "pwg-startTime";
    public static final String WORKFLOW_PROCESSED_TOPICS    = "pwg-processedTopics";
    public static final String WORKFLOW_STATES              = "workflow-states";

    public static final String WORKFLOW_STEP_PREPARATION        = "preparation";
    public static final String WORKFLOW_STEP_AEMSITE_PARSING    = "aemsite-parsing";
    public static final String WORKFLOW_STEP_AEMSITE_RENDITION  = "aemsite-rendition";
    public static final String WORKFLOW_STEP_FMPS               = "fmps";
    public static final String WORKFLOW_STEP_DITA_OT            = "dita-ot";
    public static final String WORKFLOW_STEP_NODEJS             = "nodejs";
    public static final String WORKFLOW_STEP_POST_GENERATION    = "post-generation";

    public static final String WORKFLOW_TEMP_PATH       = "/var/dxml/temp";
    public static final String WORKFLOW_HTML_REFERENCES = "html-pdf-references";
    public static final String SINGLE_TOPIC_PDF         = "singleTopicPdf";

    /**
     * Gson instances are thread-safe, so one static instance can serve concurrent callers.
     */
    public static Gson gson = new Gson();

    /**
     * Opens its own session under the fmdita-serviceuser login instead of using a caller's
     * session, so the property is saved independently of any pending changes elsewhere. Every
     * exception is swallowed, including a null or missing path or a failed login, and only a debug
     * line is logged, so callers never learn whether the write happened.
     */
    public static void setOutputStatusPropertyAndSave(SlingRepository repository, Logger log, String outputHistoryPath, String propName, String value)
    {
        try {
            // try-with-resources releases the service session after save; because it sits inside
            // the outer try, a failure while closing is also caught.
            try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
                Session session = loggedInState.getSession();
                Node node = session.getNode(outputHistoryPath);
                node.setProperty(propName, value);
                session.save();
            }
        } catch(Exception ex) {
            if(log.isDebugEnabled()) {
                log.debug("No output history path specified.");
            }
        }
    }

    /**
     * Reads each requested name from the jcr:content/metadata child of sourcePath. A multi-valued
     * property is stored as a Value array, a single one as a Value, and an absent one as a null
     * entry, so containsKey is true for every name reached. On a RepositoryException, such as a
     * missing metadata node, the error is logged at info level and the partly filled map is
     * returned, possibly empty.
     */
    public static HashMap<String, Object> getPropList (OutputJobManager outputJobManager, Logger log, String sourcePath, String[] metadataList, Session session)
    {
        HashMap<String, Object> propList = new HashMap<>();
        try {
            Node node = session.getNode(sourcePath).getNode("jcr:content/metadata");
            for (String propName: metadataList)
            {
                // Checks the current output job for cancellation before each property; with no
                // manager the check is skipped.
                if (outputJobManager != null)
                    Job.cancelIfRequired(outputJobManager.getCurrentJob());

                Property property = NodeUtils.getPropertyIfExists(node, propName);
                if (property != null)
                {
                    if (property.isMultiple())
                        propList.put(propName, property.getValues());
                    else
                        propList.put(propName, property.getValue());

                } else {
                    // Keeping a null entry lets callers distinguish a requested but absent
                    // property from one that was never requested.
                    propList.put(propName, null);
                }
            }
        } catch (RepositoryException ex) {
            log.info("Error: Failed while reading properties list for {}", sourcePath, ex);
        }

        return propList;
    }

    /**
     * read properties against selected baseline
     * @param outputJobManager
     * @param log
     * @param sourcePath
     * @param metadataList
     * @param session
     * @param baselineName
     * @return
     */
    public static HashMap<String, Object> getPropListWithBaseline(OutputJobManager outputJobManager, Logger log, String sourcePath,
        String[] metadataList, Session session, String baselineName) throws Exception {

        // The baseline is resolved first, so a missing baseline throws before any property is
        // read, and the properties then come from the version path rather than sourcePath.
        String mapVersionPath = getVersionPathFromBaseline(sourcePath,baselineName,session);
        return getPropList(outputJobManager,log,mapVersionPath,metadataList,session);
    }

    /**
     * All reads happen before any put, so an exception, for example from a missing jcr:content or
     * preset node, leaves the map without any of the three keys. The same map passed in is
     * returned. Title and preset name are stored as null when their properties are missing.
     */
    public static Map<String, String> prepareContextInfo(Map<String, String> context, String sourcePath, Preset output, Session session, Logger log)
    {
        try {
            Node md = session.getNode(sourcePath + "/" + "jcr:content");
            String title = md.hasProperty("fmditaTitle") ? md.getProperty("fmditaTitle").getValue().getString() : null;
            Node preset = Preset.getPresetNode(sourcePath, session, output.outputName);
            String presetName = preset.hasProperty("fmdita-outputTitle") ? preset.getProperty("fmdita-outputTitle").getValue().getString() : null;

            context.put("sourcepath", sourcePath);
            context.put("title", title);
            context.put("presetname", presetName);
        } catch(Exception ex) {
            log.warn("Error: PublishWorkflowStep:prepareContextInfo() :: ", ex);
        }
        return context;
    }

    public static PublishContext preparePublishing(String sourcePath, Preset output, PublishOutputType opCode, IncrementalPublishFilelist fileList, GenerationMapper generationMapper, SanitizeNodeName sanitizeNodeName) {
        // Trimming applies only to the landing page name: a siteName of two spaces yields an empty
        // string here and falls back to the source node name.
        String landingPageName = output.siteName.trim();

        landingPageName = landingPageName.isEmpty() ? PathUtils.getNodeName(sourcePath) : landingPageName;
        landingPageName = sanitizeNodeName.getValidNodeName(landingPageName);

        // Mutates the caller's Preset in place: each segment of targetPath is sanitized and the
        // path is rejoined. A leading slash produces an empty first segment, which is passed
        // through the sanitizer as well.
        String[] folders = output.targetPath.split("/");
        for (int idx = 0; idx < folders.length; idx++)
            folders[idx] = sanitizeNodeName.getValidNodeName(folders[idx]);
        output.targetPath = String.join("/", folders);

        // fromOutput runs after the sanitizing above, so the context starts from the rewritten
        // targetPath.
        PublishContext context = PublishContext.fromOutput(output);
        context.setGenerationMapper(generationMapper);
        context.sourcePath      = sourcePath;
        // FilenameUtils.concat treats targetPath as a directory, so a target "/content/site" and a
        // landing name "mymap" give "/content/site/mymap" once separators are converted to forward
        // slashes.
        context.landingPagePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(output.targetPath, landingPageName));
        context.searchPagePath  = FilenameUtils.separatorsToUnix(FilenameUtils.concat(output.targetPath, "search"));
        // Unlike the landing page name, this uses the untrimmed, unsanitized siteName whenever it
        // is non-empty. With "  " the site name stays "  " while the landing page falls back to
        // the node name.
        context.siteName        = (output.siteName.isEmpty() ? PathUtils.getNodeName(sourcePath) : output.siteName);

        if(context.templatePath == null || context.templatePath.isEmpty()) {
            context.templatePath = Defaults.getDefaultAEMSiteDesign();
        }

        // The incremental file list is attached only for partial publishes; for other op codes
        // fileList keeps whatever fromOutput set.
        if(opCode == PublishOutputType.PARTIAL_PUBLISH) {
            context.fileList = fileList;
        }

        context.publishSettings.outputType = opCode;

        return context;
    }

    /**
     * Returns an empty file list when metadata has no payloadJson. Otherwise the entry's string
     * form must be a JSON object with a "topics" array, since getJSONArray throws JSONException
     * when it is missing. "fullMaps" and "maps" are optional. Each element is stored through
     * toString, so a number 5 becomes "5".
     */
    public static IncrementalPublishFilelist populateIncrementalPublishFileList(MetaDataMap metaDataMap) throws JSONException {

        IncrementalPublishFilelist fileList = new IncrementalPublishFilelist();

        Object param = metaDataMap.get("payloadJson");

        if(param != null) {
            JSONObject json = new JSONObject(param.toString());

            JSONArray topics   = json.getJSONArray("topics");
            JSONArray fullMaps = json.optJSONArray("fullMaps");
            JSONArray maps     = json.optJSONArray("maps");

            for(int i = 0; i < topics.length(); i++) {
                fileList.getTopics().add(topics.get(i).toString());
            }

            if (fullMaps != null) {
                for (int i = 0; i < fullMaps.length(); i++) {
                    fileList.getFullMaps().add(fullMaps.get(i).toString());
                }
            }

            if (maps != null) {
                for (int i = 0; i < maps.length(); i++) {
                    fileList.getMaps().add(maps.get(i).toString());
                }
            }
        }

        return fileList;
    }

    /**
     * Mutates listTopics in place. Each entry is resolved against baseRepoPath as a directory and
     * dropped when that path is in conrefTargets. For example, base "/content/dita/" and
     * "topics/a.dita" give "/content/dita/topics/a.dita". An absolute entry is left as is by
     * concat.
     */
    public static void removeConrefPages(List<String> listTopics, String baseRepoPath, List<String> conrefTargets) {
        listTopics.removeIf(t -> {
            final String repoTopicPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(baseRepoPath, t));
            return conrefTargets.contains(repoTopicPath);
        });
    }

    /**
     * Copies only the non-null metadata fields, so a null field leaves any existing property of
     * that name unchanged. Nothing is saved here; the caller must save the session.
     */
    public static void setTOCMetaProps(Node tocNode, MapTOCEntry tocEntry) throws RepositoryException {
        if (tocEntry.getTopicMeta() != null) {
            if (tocEntry.getTopicMeta().author != null) {
                tocNode.setProperty("author", tocEntry.getTopicMeta().author);
            }
            if (tocEntry.getTopicMeta().copyright != null) {
                tocNode.setProperty("copyright", tocEntry.getTopicMeta().copyright);
            }
            if (tocEntry.getTopicMeta().keywords != null) {
                tocNode.setProperty("keywords", tocEntry.getTopicMeta().keywords);
            }
            if (tocEntry.getTopicMeta().linkText != null) {
                tocNode.setProperty("linkText", tocEntry.getTopicMeta().linkText);
            }
            if (tocEntry.getTopicMeta().navTitle != null) {
                tocNode.setProperty("navTitle", tocEntry.getTopicMeta().navTitle);
            }
            if (tocEntry.getTopicMeta().publisher != null) {
                tocNode.setProperty("publisher", tocEntry.getTopicMeta().publisher);
            }
            if (tocEntry.getTopicMeta().shortDesc != null) {
                tocNode.setProperty("shortDesc", tocEntry.getTopicMeta().shortDesc);
            }
        }
    }

    /**
     * The inverse of removeConrefPages: it keeps only topics whose resolved repository path
     * appears in the context's userFiles, and mutates the list in place.
     */
    public static void filterListTopics(List<String> listTopics, SiteOutputContext context) {
        final List<String> files = context.userFiles;
        listTopics.removeIf(t -> {
            final String repoTopicPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(context.baseRepoPath, t));
            return !files.contains(repoTopicPath);
        });
    }

    /**
     * Collects the .ditamap entries from the topic's semicolon-separated referrer string, each
     * followed by a semicolon. "a.ditamap;b.dita;c.ditamap" gives "a.ditamap;c.ditamap;". An
     * unknown topic or one with no map referrers gives "".
     */
    public static String getParentMaps(Map<String, String> referrerMap, String topicPath) {

        String parentMap = "";
        if (referrerMap.containsKey(topicPath)) {
            String refs = referrerMap.get(topicPath);
            String[] allRefs = refs.split(";");

            for (int i = 0; i < allRefs.length; i++) {

                if (allRefs[i].endsWith(".ditamap")) {
                    parentMap = parentMap.concat(allRefs[i]);
                    parentMap = parentMap.concat(";");
                }
            }
            return parentMap;
        } else {
            return parentMap;
        }
    }

    public static void removePagefromList(List<String> pagesList, String pagePath) {
        // A null list is ignored; List.remove drops only the first matching entry.
        if (pagesList != null)
            pagesList.remove(pagePath);
    }

    // Find the first descendent node that has an href.  Meant to work with a single top-level map entry, although
    //  it will work for anything.  Uses a depth-first search.
    public static MapTOCEntry getDescendentWithLinkDFS(MapTOCEntry entry) {
        // Only the first child is examined at each level: it is returned if its href is non-empty,
        // otherwise the search continues into that child. Later siblings are never visited, so a
        // link found only in a second child gives null.
        if(entry.getEntries() == null || entry.getEntries().isEmpty()) {
            return null;
        }
        Iterator<MapTOCEntry> iterator = entry.getEntries().iterator();
        if(iterator.hasNext()) {
            MapTOCEntry child = iterator.next();
            if(child.getHref() != null && child.getHref().length() > 0) {
                return child;
            } else {
                return getDescendentWithLinkDFS(child);
            }
        }
        return null;
    }


    /**
     * Compares the appendSlash forms of both paths. The prefix test on those forms keeps a sibling
     * such as /a/bc from counting under /a/b, and the strict length check means a path is never
     * its own child.
     */
    static boolean isChildPath(final String root, final String cand) {
        final com.adobe.guides.core.utils.PathUtils pathUtils = com.adobe.guides.core.utils.PathUtils.getInstance();
        if(StringUtils.startsWith(pathUtils.appendSlash(cand), pathUtils.appendSlash(root)) && (StringUtils.length(pathUtils.appendSlash(cand)) > StringUtils.length(pathUtils.appendSlash(root)))) {
            return true;
        }
        return false;
    }

    /**
     * Pairs each page, in sorted order, with whether any other page in the list is its ancestor.
     * ["/s/a/x", "/s/a"] gives ("/s/a", false) and ("/s/a/x", true). The input list itself is not
     * reordered, and every page is compared with every other one.
     */
    public static List<Pair<String, Boolean>> getDeleteCandidates(List<String> pages) {
        return pages.stream().sorted().map(
            item -> new Pair<>(item, pages.stream().anyMatch(page -> isChildPath(page, item))))
            .collect(Collectors.toList());
    }

    /**
     * The whole archive of diskPath is built in memory, copied into an input stream and stored as
     * a zip asset at targetPath. The session is saved only after the asset is created.
     */
    public static void zipDiskFiles(String targetPath, String diskPath, Session session, OutputJob job, ResourceResolver resolver, AssetMgrFacadeFactory assetManagerFactory) throws IOException, RepositoryException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        MiscUtils.zipFiles(Paths.get(diskPath), baos, job);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resolver);
        assetMgr.createAsset(targetPath , bais, com.adobe.fmdita.publishworkflow.WorkflowUtils.MIME_TYPE_ZIP, true);
        session.save();
    }

    public static String getFileNameFromPdfFileName(String sourcePath, String pdfFileName, String ext, SanitizeNodeName sanitizeNodeName)
    {
        String fileName;
        // With an empty pdfFileName the name comes from the source node, with dots and spaces
        // replaced by the separator. "user guide.ditamap", separator "_" and ext ".pdf" give
        // "user_guide_ditamap.pdf". ext is appended as given, so it must include its dot.
        if (pdfFileName.isEmpty() || pdfFileName.length() == 0)
            fileName = PathUtils.getNodeName(sourcePath).replace(".", sanitizeNodeName.getSeparator()).replace(" ", sanitizeNodeName.getSeparator()) + ext;
        else fileName = pdfFileName + ext;

        return fileName;
    }

    public static String getVersionPathFromBaseline(String mapPath, String baselineName, Session session) throws Exception {

        // The selector lists a BASELINE entry with the given name followed by a LATEST entry,
        // under a COMBINED operation; the name is inserted without escaping.
        String selectorString = String.format("{\"operation\":\"COMBINED\",\"subop\":[{\"operation\":\"BASELINE\",\"name\":\"%s\"},{\"operation\":\"LATEST\"}]}", baselineName);
        // Checks for the named baseline under the map's metadata before selecting, so an unknown
        // name throws DxmlResourceNotFoundException instead of reaching the selector.
        if (! session.nodeExists(mapPath + "/jcr:content/metadata/baselines/" + baselineName)) {
           String error = String.format("Baselines node path %s does not exist ",
                mapPath + "/jcr:content/metadata/baselines/" + baselineName);
           throw new DxmlResourceNotFoundException(mapPath,"Baseline",error);
        }
        VersionSelector baselineSelector = VersionSelectorFactory.getVersionSelector(selectorString, mapPath, session);
        BaselineRef mapRef = baselineSelector.select(mapPath);
        // Returns the repository path of the version the selector picked for the map.
        return mapRef.path;
    }

    /**
     * Resolves the repository path of the topic from its xtrf attribute.
     * @param doc
     * @param opContext siteoutput context
     * @param log
     * @return repository path of the topic, or an empty string on error
     */
    public static String getTopicPathFromDoc(final Document doc, final SiteOutputContext opContext, final Logger log) {
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();

            final String xpathStr = "//topic/@xtrf";
            // Evaluated as a string, the expression yields the first topic element's xtrf value in
            // document order, or "" when no topic has one.
            final String xtrfValue = (String) xPath.compile(xpathStr).evaluate(doc, XPathConstants.STRING);
            // Removes a leading "file:" and makes the disk path relative to the temporary output
            // directory, so "file:/tmp/out/topics/a.dita" with output "/tmp/out" should give
            // "topics/a.dita".
            final String relTopicPath = FilenameUtils.separatorsToUnix(PathUtils.getRelativePath(opContext.temporaryOutputDirectory, StringUtils.removeStart(xtrfValue, "file:")));
            // getFullPath keeps only the folder of baseRepoPath with its trailing slash, so
            // "/content/dita/map.ditamap" gives "/content/dita/" and the result above becomes
            // "/content/dita/topics/a.dita".
            final String basePath = FilenameUtils.separatorsToUnix(FilenameUtils.getFullPath(opContext.baseRepoPath));
            return FilenameUtils.separatorsToUnix(FilenameUtils.concat(basePath,relTopicPath));
        } catch (Exception ex) {
            log.error("Error evaluating XPath expression", ex);
        }
        // Any failure yields "", so callers must treat an empty result as an unresolved topic.
        return "";
    }
}
