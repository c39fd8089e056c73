/*
 * Drives translation of DAM assets through language copies. syncTranslateCopies creates the
 * destination language copies and copies each source version into a buffer folder under
 * /content/dam/projects/translation_output. It then starts one language-copy workflow per
 * source-language and destination-set pair. acceptTranslation later writes the translated buffer
 * content and metadata back into the destination files and removes the buffers. Both record status
 * per source, destination language and source version as JSON in a B-tree under
 * /var/dxml/translationMapV2, which the query and baseline-export methods read. acceptTranslation
 * relies on the fmTarget, srcLang, srcVersion and guidesSrcIdentifier values that
 * syncTranslateCopies writes on each buffer, so syncTranslateCopies must run first.
 */
package com.adobe.fmdita;

import com.adobe.aem.guides.common.NodeUtils;
import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.cq.projects.api.ProjectManager;
import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.common.dto.error.DxmlDataApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.dxml.dto.BaselineCreationInfoDto;
import com.adobe.dxml.dto.BaselineDto;
import com.adobe.dxml.dto.BaselineJobErrorDetailsDto;
import com.adobe.dxml.service.BaselineAsyncJobStatusService;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.dxml.util.DynamicBaselineUtils;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.baselines.BaselineUtils;
import com.adobe.fmdita.common.AEMStaticClass;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.ditamaputils.PublishUtils;
import com.adobe.fmdita.importutil.ImportServletDto;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.postprocess.BTree;
import com.adobe.fmdita.postprocess.PathFilteredPostProcess;
import com.adobe.fmdita.postprocess.ReProcessAssetHandler;
import com.adobe.fmdita.postprocess.version.PostProcessVersion;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.translationentities.Config;
import com.adobe.fmdita.translationentities.Ref;
import com.adobe.fmdita.translationentities.SrcDest;
import com.adobe.fmdita.translationentities.SyncJson;
import com.adobe.fmdita.translationentities.SyncJsonWrapper;
import com.adobe.fmdita.translationentities.SyncTranslateJobDTO;
import com.adobe.fmdita.translationentities.TranslationStatus;
import com.adobe.fmdita.translationentities.TranslationVersionMap;
import com.adobe.fmdita.translationservices.xliff.TranslationXLIFFConversionService;
import com.adobe.fmdita.uuid.InputStreamReader;
import com.adobe.fmdita.uuid.InputStreamWriter;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.ChainConverter;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamWriter;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.LanguageConverter;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.TempUUIDConverter;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.xmltranslation.dto.DitaToXliffDTO;
import com.adobe.fmdita.xmltranslation.dto.XliffToDitaDTO;
import com.adobe.fmdita.xmltranslation.dto.response.ExportBaselineResponseDTO;
import com.adobe.fmdita.xmltranslation.dto.response.SupportedLanguageDto;
import com.adobe.fmdita.xmltranslation.exception.TranslationForceSyncException;
import com.adobe.granite.asset.api.Asset;
import com.adobe.granite.translation.api.TranslationConfig;
import com.adobe.granite.translation.api.TranslationException;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.translation.dto.request.TranslationReferenceDto;
import com.day.cq.commons.LanguageUtil;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Revision;
import com.day.cq.dam.commons.util.DamLanguageUtil;
import com.day.cq.wcm.api.PageManagerFactory;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.day.text.Text;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionManager;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.mime.MimeTypeService;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(TranslationUtils.class)
public class TranslationUtils {

    private static final Logger logger = LoggerFactory.getLogger(TranslationUtils.class);

    /**
     * Name of the metadata property that syncTranslateCopies sets to true on a destination file
     * while its translation is pending; acceptTranslation removes it from the destination once the
     * translated content has been written.
     */
    public static final String IN_PROGRESS = "inProgress";

    /**
     * Source of the language code to language name map that getAllAemSupportedLanguages turns into
     * display entries.
     */
    @Reference
    protected TranslationConfig transConfig;

    /**
     * Used when a language copy is created outside UUID mode, through
     * DamLanguageUtil.createLanguageCopy.
     */
    @Reference
    private PageManagerFactory pageManagerFactory = null;

    /**
     * Passed into the Ref that findLanguageCopy builds for an existing language copy.
     */
    @Reference
    private SlingRepository repository;

    @Reference
    private ResourceResolverFactory resolverFactory;

    /**
     * Supplies the workflow session that translateLanguageCopy uses to start the
     * dam-update-language-copy workflow for each buffer folder.
     */
    @Reference
    private WorkflowService wfService;

    /**
     * Read for the postprocess.temporary.langcopies switch, which controls whether new language
     * copies are post-processed during syncTranslateCopies.
     */
    @Reference
    private ConfigManagerUtil cfgMgr;

    @Reference
    private SessionUtils sessionUtils;

    /**
     * Starts the DAM update workflow on each destination file after acceptTranslation has written
     * it.
     */
    @Reference
    private ReProcessAssetHandler reProcessAssetHandler;

    /**
     * Resolves the MIME type of a non-DITA language copy from its file name, because such files
     * are copied byte for byte instead of being parsed.
     */
    @Reference
    MimeTypeService mimeTypeService;

    /**
     * Holds the ignored-path list; acceptTranslation removes the destination language root from it
     * so post-processing applies again.
     */
    @Reference
    PathFilteredPostProcess ppFilter;

    /**
     * Checked by translateBaseline before a baseline is read.
     */
    @Reference
    DynamicBaselineUtils dynamicBaselineUtils;

    /**
     * Reads and writes the creation criteria and job status that translateBaseline carries from
     * the source baseline to the exported one.
     */
    @Reference
    BaselineAsyncJobStatusService baselineAsyncJobStatusService;

    /**
     * Converts DITA to XLIFF when buffers are created for XLIFF export projects, and converts
     * XLIFF back to DITA when those projects are accepted.
     */
    @Reference
    TranslationXLIFFConversionService translationXLIFFConversionService;

    /**
     * Persists the translated baseline built by createTargetBaseline.
     */
    @Reference
    BaselineObjectService baselineObjectService;

    @Reference
    JobManager slingJobManager;

    /**
     * Builds the internal POST request that deleteTranslationJobChildPages sends to a translation
     * job.
     */
    @Reference
    private InternalServerRequestProvider internalServerRequestProvider;

    /**
     * Set by activate or setInstance, and null until one of them has run, so getInstance callers
     * get null before the component is active.
     */
    private static TranslationUtils instance = null;
    
    /**
     * Multi-lingual new project: every destination of a source shares one buffer copy and one
     * workflow that covers the languages of the first SyncJson.
     */
    public static final String MULTI_LINGUAL_PROJECT_TYPE = "add_new_multi_lang";
    /**
     * Single-lingual new project: each destination gets its own buffer folder, and a project is
     * created when no project path was given.
     */
    public static final String SINGLE_LINGUAL_PROJECT_TYPE = "add_new";
    /**
     * Used for existing projects; syncTranslateCopies also switches a single-lingual request to
     * this type after it has created the project itself.
     */
    public static final String ADD_EXISTING_PROJECT_TYPE = "add_existing";

    @Activate
    protected void activate(ComponentContext ctx) {
        instance = this;
    }

    @VisibleForTesting
    public static void setInstance(TranslationUtils instanceToSet) {
        instance = instanceToSet;
    }

    public static TranslationUtils getInstance() {
        return instance;
    }

    /**
     * Parent-map index properties. They are stripped from new language copies and from buffer
     * copies so the parent-map metadata is calculated afresh for the new file instead of being
     * inherited from the source.
     */
    private static final String[] PARENT_MAPS_INDEX_PROPERTIES = new String[]{"guidesParentMaps", "guidesDirectParentMaps"};

    /**
     * Walks up from the parent folder of path to find the translation cloud configuration. At each
     * level the jcr:content node is checked before the folder node itself, and cq:conf wins over
     * cq:cloudserviceconfigs. For /content/dam/docs/en/m.ditamap it checks /content/dam/docs/en,
     * then /content/dam/docs, /content/dam and /content. The call for "/content" returns null
     * because its last slash is at index 0. A missing folder makes session.getNode throw
     * RepositoryException.
     */
    public Config getConfigFromPath(String path, Session session) throws RepositoryException {

        int lastIndex = path.lastIndexOf("/");
        if (lastIndex == 0) {
            return null;
        }
        String _path = path.substring(0, lastIndex);
        Node node = session.getNode(_path);
        // The configuration on jcr:content is checked first, so it overrides a configuration
        // stored directly on the folder at the same level.
        if (node.hasNode(JcrConstants.JCR_CONTENT)) {
            Node jcrContentNode = node.getNode(JcrConstants.JCR_CONTENT);
            if (jcrContentNode.hasProperty("cq:conf")) {
                return new Config("cq:conf", jcrContentNode.getProperty("cq:conf"));
            } else if (jcrContentNode.hasProperty("cq:cloudserviceconfigs")) {
                return new Config("cq:cloudserviceconfigs", jcrContentNode.getProperty("cq:cloudserviceconfigs"));
            }
        }
        if (node.hasProperty("cq:conf")) {
            return new Config("cq:conf", node.getProperty("cq:conf"));
        } else if (node.hasProperty("cq:cloudserviceconfigs")) {
            return new Config("cq:cloudserviceconfigs", node.getProperty("cq:cloudserviceconfigs"));
        } else {
            // The recursion receives the folder just checked, so the next call inspects that
            // folder's parent.
            return getConfigFromPath(_path, session);
        }
    }

    public String getLanguageRoot(String path) {
        // Delegates to the platform LanguageUtil; callers such as findLanguageCopy treat a null
        // result as a path outside any language tree.
        return LanguageUtil.getLanguageRoot(path);
    }

    /**
     * @return the list of languages supported by the AEM Translation Connector
     * @throws TranslationException
     */
    public List<SupportedLanguageDto> getAllAemSupportedLanguages() throws TranslationException {

        List<SupportedLanguageDto> supportedLanguageDtos = new ArrayList<>();

        Map<String, String> languageCodes = transConfig.getLanguages();
        SupportedLanguageDto supportedLanguageDTO;

        // Each entry's label is the language name followed by its code, so code "de" with name
        // "German" gives "German (de)". The order follows the key order of the map returned by the
        // translation configuration.
        for (final String code : languageCodes.keySet()) {
            //adding country code and language name for reference
            supportedLanguageDTO = new SupportedLanguageDto(code, languageCodes.get(code) + " (" + code + ")");
            supportedLanguageDtos.add(supportedLanguageDTO);
        }
        return supportedLanguageDtos;
    }

    /**
     * Takes the last segment of the language root, so /content/dam/docs/fr/topics/a.dita yields
     * "fr". This short name is used as the destination and source language key throughout the
     * translation map.
     */
    public String getLanguage(String path) {
        //Returns a system friendly language name
        String root = getLanguageRoot(path);
        return Text.getName(root);
    }

    /**
     * The name of the source's version to translate from. If the named version does not exist,
     * the base version is used, and the name is empty when neither exists.
     */
    public String getSourceVersionName(VersionManager vm, String source, String version) throws RepositoryException {
        Version srcVersion = null;
        try {
            srcVersion = vm.getVersionHistory(source).getVersion(version);
        } catch (VersionException e) {
            logger.debug("Version {} not found for {}, using base version", version, source);
        }
        // Also covers the case where getVersion returns null without throwing, so the base version
        // is the fallback in both cases.
        if (srcVersion == null) {
            srcVersion = vm.getBaseVersion(source);
        }
        return srcVersion != null ? srcVersion.getName() : "";
    }

    /**
     * Creates target as a language copy of source only if nothing exists at target yet. In UUID
     * mode the source is imported at target under a new UUID. DITA content is read through a
     * LanguageConverter so its references are rewritten to the destination language. Other modes
     * use DamLanguageUtil. Every exception is logged and swallowed, so callers cannot tell whether
     * the copy exists. With saveSession false the caller must save, which is how
     * syncTranslateCopies batches many copies.
     */
    public void createLanguageCopy(String source, String target, ResourceFactory resFactory, ResourceResolver resolver, boolean saveSession) {
        // Destination language name taken from the target path, e.g. "fr" for
        // /content/dam/docs/fr/m.ditamap; it drives both the LanguageConverter and
        // DamLanguageUtil.
        String dest = this.getLanguage(target);
        try {
            Session session = resolver.adaptTo(Session.class);
            if (Environment.isUUID()) {
                UuidConverter uc = UuidConverter.getinstance(session);
                com.adobe.fmdita.uuid.Reference ref = ReferenceFactory.getInstance().getReference(null, source);
                JcrResource res = (JcrResource) ref.accept(resFactory);
                // The source reference is turned into its UUID form and then passed through the
                // language converter; the result becomes the UUID given to the imported copy.
                com.adobe.fmdita.uuid.Reference refUuid = (com.adobe.fmdita.uuid.Reference) ref.accept(uc);
                LanguageConverter c = new LanguageConverter(dest, session);
                refUuid = (com.adobe.fmdita.uuid.Reference) refUuid.accept(c);
                com.adobe.fmdita.uuid.Reference refTarget = ReferenceFactory.getInstance().getReference(null, target);
                // An existing target node is never overwritten, so repeating a sync for the same
                // destination leaves the current language copy and its content as they are.
                if (refTarget.getNode(session) == null) {
                    InputStream is = null;
                    String mimeType = "application/xml";
                    //Checking for only dita and ditamap files can be parsed for fixing the links during translation..
                    if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(source))) {
                        mimeType = NodeUtils.getMimeType(session, source);
                        try {
                            // With the language converter attached to the reader,
                            // readResourceAsStream rewrites references while streaming. On any
                            // parse error the code falls back to the raw stored bytes, so the copy
                            // still gets created with unpatched links.
                            res.getDdc_reader().setConverter(c);
                            is = res.readResourceAsStream();
                        } catch (Exception e) {
                            logger.warn("Unable to parse {} .Using file without link patching ", res.getPath());
                            is = new JcrInputStreamReader(session.getNode(res.getPath())).read();
                        }
                    } else {
                        is = new JcrInputStreamReader(session.getNode(source)).read();
                        mimeType = mimeTypeService.getMimeType(FilenameUtils.getName(source));
                    }
                    try {

                        ImportServletDto importServeletDto = new ImportServletDto().setPath(target).setUuid(refUuid).setInputStream(is)
                                .setMimeType(mimeType).setResolver(resolver).setIgnoreIfPresent(true);
                        // setIgnoreIfPresent(true) makes the import skip rather than fail if the
                        // path appeared between the existence check and this call.
                        ImportServlet.create(importServeletDto);
                        // Saves immediately even when saveSession is false, because the processed
                        // state has to be persisted.
                        if (Environment.isCLOUD() && session.nodeExists(target + "/" + JcrConstants.JCR_CONTENT)) {
                            logger.debug("Marking asset processed to bypass NUI daemon to pick up this language copy for post processing");
                            session.getNode(target + "/" + JcrConstants.JCR_CONTENT).setProperty("dam:assetState", "processed");
                            session.save();
                        }
                    } catch (Exception e) {
                        // An import failure is only logged; removeParentMapsFields below then logs
                        // its own error if the copy does not exist.
                        logger.warn("Error while attempting to create language copy {}", source);
                    }
                    //Removing the parent maps field in newly created language copy map to force calculation for metadata
                    removeParentMapsFields(target, session);
                }
            } else {
                if (resolver.getResource(target) == null) {
                    DamLanguageUtil.createLanguageCopy(resolver, pageManagerFactory, source, new String[]{dest});
                    //Removing the parent maps field in newly created language copy map to force calculation for metadata
                    removeParentMapsFields(target, session);
                }
            }
            // Baseline removal applies only to .ditamap sources, and only when the destination
            // language name is not blank. It runs whether or not a copy was just created, so an
            // existing map copy also loses its baselines.
            if (source.endsWith(".ditamap")) {
                for (String lang : new String[]{dest}) {
                    if (lang.trim().length() == 0) {
                        continue;
                    }
                    //Adding removal of baseline property for language copy
                    removeBaselines(target, session);
                }
            }
            if (saveSession)
                resolver.adaptTo(Session.class).save();
        } catch (Exception e) {

            logger.error("Erorr in create language copy ", e);
        }
    }

    /**
     * Looks up the copy of assetPath in another language by swapping the language segment. For
     * /content/dam/docs/en/documents/abc.pdf with language root /content/dam/docs/en and code
     * "de", the result is /content/dam/docs/de/documents/abc.pdf. It returns null when the source
     * is not an asset or has no language root. It returns an empty Ref when nothing adaptable to
     * Asset exists at the computed path.
     */
    public Ref findLanguageCopy(String assetPath, String languageCode, ResourceResolver resolver) {
        Resource assetResource = resolver.getResource(assetPath);

        if (assetResource == null || assetResource.adaptTo(Asset.class) == null)
            return null;

        Asset asset = null;

        String languageRootPath = LanguageUtil.getLanguageRoot(assetPath);

        if (languageRootPath == null)
            return null;

        // replaceFirst treats the language root as a regular expression, and the part after it
        // keeps its leading slash so it can be appended directly.
        String contentPath = assetPath.replaceFirst(languageRootPath, ""); // /documents/abc.pdf
        String languageRootParentPath = Text.getRelativeParent(languageRootPath, 1);
        String assetPathLC = languageRootParentPath + "/" + languageCode + contentPath;

        Resource assetResourceLC = resolver.getResource(assetPathLC);

        if (assetResourceLC != null) {
            asset = assetResourceLC.adaptTo(Asset.class);
        }
        if (asset == null) {
            //send empty ref
            return new Ref();
        }
        return new Ref(asset.getPath(), repository, getLanguage(asset.getPath()), getLanguageRoot(asset.getPath()));
    }

    /**
     * @param assetPath    : the source asset
     * @param languageCode : the target language code
     * @returns the path of the translated file
     */
    public String findLanguageCopy(String assetPath, String languageCode) {
        // Computes the same swapped path as the other overload but never checks that it exists.
        // The result is null when assetPath has no language root or when any step throws.
        String assetLCPath = null;

        try {
            String languageRootPath = LanguageUtil.getLanguageRoot(assetPath);
            if (languageRootPath == null)
                return null;
            String contentPath = assetPath.replaceFirst(languageRootPath, ""); // /documents/abc.pdf
            String languageRootParentPath = Text.getRelativeParent(languageRootPath, 1);
            String assetPathLC = languageRootParentPath + "/" + languageCode + contentPath;

            assetLCPath = assetPathLC;
        } catch (Exception e) {
            //do nothing
        }
        return assetLCPath;
    }
    
    /**
     * Clears both parent-map index properties from the node's jcr:content so they are
     * recalculated. A missing node is logged rather than thrown, and the change stays unsaved for
     * the caller.
     */
    public void removeParentMapsFields(String path, Session session){
        try {
            Node node = session.getNode(path).getNode(JcrConstants.JCR_CONTENT);
            for (String property : PARENT_MAPS_INDEX_PROPERTIES) {
                com.adobe.fmdita.common.NodeUtils.removePropertyIfExists(node, property);
            }
        } catch (RepositoryException e) {
            logger.error("Unable to remove parent maps field in newly created language copy map at path {} {}", path, e.getMessage());
        }
    }
    /**
     * Removes the metadata/baselines node from a new map copy and switches every named output off
     * its baseline: fmdita-useBaseline becomes false and fmdita-baselineName becomes empty, but
     * only where those properties already exist. Named outputs without them are left alone. Errors
     * are logged, and nothing is saved here.
     */
    public void removeBaselines(String path, Session session){
        try {
            NodeIterator iter;
            Node node = session.getNode(path).getNode(JcrConstants.JCR_CONTENT + "/" + "metadata");

            if (node.hasNode("baselines") ) {
                node.getNode("baselines").remove();
            }
            if( node.hasNode("namedoutputs") ) {                
                for (iter = node.getNode("namedoutputs").getNodes(); iter.hasNext();) {
                    Node namedOutputNode = iter.nextNode();
                    if (namedOutputNode.hasProperty("fmdita-useBaseline")) {
                        namedOutputNode.setProperty("fmdita-useBaseline", false);
                    }
                    if (namedOutputNode.hasProperty("fmdita-baselineName")) {
                        namedOutputNode.setProperty("fmdita-baselineName", "");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unable to remove baseline in newly created language copy map at path {} {}", path, e.getMessage());
        }
    }

    /**
     * Returns the jcr:content of the original rendition inside the version's frozen node. An empty
     * versionName selects the base version. The result is null when the chosen version is the root
     * version, which holds no checked-in content, or when any lookup fails, including a missing
     * version or a null name. createBufferCopyOfResource relies on that null to decide whether to
     * create a version first.
     */
    public Node getVersionNode(String path, Session session, String versionName) {
        try {
            VersionManager vm = session.getWorkspace().getVersionManager();
            Version version; 
            if (!versionName.isEmpty()) {
                version  = vm.getVersionHistory(path).getVersion(versionName);
            } else {
                version = vm.getBaseVersion(path);
            }
            if ("jcr:rootVersion".equals(version.getName()))
                return null;
            //frozen node is returned
            return version.getFrozenNode().getNode(JcrConstants.JCR_CONTENT + "/renditions/original/jcr:content");
        } catch (Exception e) {
            logger.error("Couldn't retrieve version for path {} {}", path, e.getMessage());
            return null;
        }

    }

    /**
     * Creates a DAM revision with an empty label and comment. A missing resource or any other
     * failure is rethrown as ApplicationException.
     */
    public void createVersion(String path, ResourceResolver resolver) throws ApplicationException {
        try {
            com.day.cq.dam.api.Asset asset = (com.day.cq.dam.api.Asset) resolver.getResource(path).adaptTo(com.day.cq.dam.api.Asset.class);
            asset.createRevision("", "");
        } catch (Exception e) {
            throw new ApplicationException("Failed to create version " + e.getMessage(), e);
        }
    }

    /**
     * Only files with a DITA extension are passed to NodeUtils.handlePostProcessCreateVersion;
     * every other file returns without change. Any failure is wrapped in ApplicationException.
     */
    public void createVersionIfRootVersion(String path, ResourceResolver resolver, Session session) throws ApplicationException {
        try {
            if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(path))) {
                return;
            }
            com.adobe.fmdita.common.NodeUtils.handlePostProcessCreateVersion(session, resolver, path);
        } catch (Exception e) {
            throw new ApplicationException("Failed to create version if root version" + e.getMessage(), e);
        }
    }

    /**
     * Creates each missing segment of an absolute path from the root down. For /content/dam/a it
     * calls createFolder for "/"+"content", then "/content/"+"dam", then "/content/dam/"+"a". The
     * empty segment before the leading slash is skipped, and "/" alone produces no calls. A
     * non-absolute path throws IllegalArgumentException before anything is created.
     */
    public void prepareFolders(Session session, String path, boolean isDamPath) {
        if (!PathUtils.isAbsolutePath(path)) { //aboslute path check
            throw new IllegalArgumentException("Not an absolute path.");
        }
        String[] folders = path.split("/");
        String target = "/";
        if (folders.length > 0) {
            //create folders
            for (String folder : folders) {
                if (folder.length() > 0) {
                    createFolder(session, target, folder, isDamPath);
                    target += folder + "/";
                }
            }
        }
    }

    /**
     * Adds folderName under the parent with an nt:unstructured jcr:content child, typed
     * sling:Folder for DAM or nt:folder otherwise. An existing child is left untouched. Failures,
     * such as a missing parent, are only logged, and nothing is saved here.
     */
    public void createFolder(Session session, String parentNodePath, String folderName, boolean isDamFolder) {
        try {
            Node parentNode = session.getNode(parentNodePath);
            if (!parentNode.hasNode(folderName)) {
                Node folderNode = parentNode.addNode(folderName, isDamFolder ? "sling:Folder" : "nt:folder");
                JcrUtils.getOrAddNode(folderNode, JcrConstants.JCR_CONTENT, "nt:unstructured");
            }
        } catch (Exception e) {
            logger.error("Failed to create `{}` folder at `{}` node", folderName, parentNodePath);
        }
    }

    /**
     * Turns a null UUID into a GuidesException, so callers building translation-map keys never use
     * a null key.
     */
    public String getUuid(String srcPath, Session session) {
        String uuid = UuidUtils.getUUID(srcPath, session);
        if (uuid == null)
            throw new GuidesException("Failed to get UUID for path " + srcPath);
        return uuid;
    }

    /**
     * Updates the translation status of one source version for one destination language. The map
     * is keyed by the escaped source path, or by its UUID in UUID mode, and is stored as a JSON
     * property on a B-tree node. Its shape is destLang -> srcVersion -> TranslationVersionMap,
     * holding the status, the destination version and the projects still working on it. Missing
     * levels are created on demand. Failures are logged, not thrown, and the session is not saved
     * in this method.
     */
    public void setTranslatedVersion(Session session, String srcPath, String srcVersionName, String destLang, String destVersionName, TranslationStatus status, String projectPath) {
        try {

            String key = srcPath;
            if (Environment.isUUID()) {
                key = getUuid(srcPath, session);
            }

            // All translation statuses share this B-tree root, which spreads many keys over child
            // nodes; getTranslatedVersionMap and getLatestTranslatedSourceVersion look keys up the
            // same way.
            BTree btree = new BTree(session.getNode("/var/dxml/translationMapV2"));
            ValueFactory factory = session.getValueFactory();
            String fixedKey = fixKey(key);
            Node btreeNode = btree.getBTreeNodeForKey(fixedKey);
            HashMap<String, HashMap<String, TranslationVersionMap>> translationMap = new HashMap<>();
            if (btreeNode.hasProperty(fixedKey)) {
                String translationMapString = btreeNode.getProperty(fixedKey).getString();
                // When no property exists yet for this key, the empty map created above is used,
                // so the first status call for a file starts from nothing.
                translationMap = PublishUtils.gson.fromJson(translationMapString, new TypeToken<HashMap<String, HashMap<String, TranslationVersionMap>>>() {
                }.getType());
            }
            logger.debug("Translation map v2 for srcPath : {}, destLang : {}, srcVersion : {} is {}", srcPath, destLang, srcVersionName, PublishUtils.gson.toJson(translationMap));

            if (!translationMap.containsKey(destLang)) {
                translationMap.put(destLang, new HashMap<>());
            }
            if (!translationMap.get(destLang).containsKey(srcVersionName)) {
                translationMap.get(destLang).put(srcVersionName, new TranslationVersionMap());
            }

            TranslationVersionMap versionMap = translationMap.get(destLang).get(srcVersionName);

            // INPROGRESS adds the project once; a project path already in the list is not added
            // twice, and an empty path adds nothing.
            if (status.equals(TranslationStatus.INPROGRESS)) {
                versionMap.setStatus(TranslationStatus.INPROGRESS);
                if (StringUtils.isNotEmpty(projectPath) && !versionMap.getInProgProjs().contains(projectPath))
                    versionMap.getInProgProjs().add(projectPath);
            } else if (status.equals(TranslationStatus.REJECT)) {
                if (StringUtils.isNotEmpty(projectPath))
                    versionMap.getInProgProjs().remove(projectPath);

                if (!versionMap.getInProgProjs().isEmpty()) {
                    versionMap.setStatus(TranslationStatus.INPROGRESS);
                } else if (StringUtils.isNotEmpty(versionMap.getDestVer())) {
                    versionMap.setStatus(TranslationStatus.INSYNC);
                } else {
                    versionMap.setStatus(TranslationStatus.OUTOFSYNC);
                }
            } else if (status.equals(TranslationStatus.INSYNC)) {
                versionMap.setStatus(TranslationStatus.INSYNC);
                versionMap.setDestVer(destVersionName);
                if (StringUtils.isNotEmpty(projectPath))
                    versionMap.getInProgProjs().remove(projectPath);
            }
            logger.debug("Updating the translation map v2 to {}", PublishUtils.gson.toJson(translationMap));
            // The whole map is rewritten as one JSON value, so concurrent updates to the same key
            // are not merged.
            btree.addPropertyToNode(btreeNode, fixedKey, factory.createValue(PublishUtils.gson.toJson(translationMap)));

        } catch (Exception e) {
            logger.error("Failed to update translation version mapping for {} due to ", srcPath, e);
        }
    }

    /**
     * Escapes characters that are illegal in JCR names so a path or UUID can serve as a property
     * name; for example each "/" becomes "%2F".
     */
    public String fixKey(String key) {
        return org.apache.jackrabbit.util.Text.escapeIllegalJcrChars(key);
    }

    /**
     * fmTarget is the JSON map of destination language to target file written on the buffer by
     * syncTranslateCopies, such as {"de":"/content/dam/docs/de/m.ditamap"}. In UUID mode the value
     * is uuid.extension instead. The language parsed from the buffer path picks the entry; a
     * language that is not in the map throws InvalidPropertiesFormatException.
     */
    public String getTargetPathForTranslation(String fmTargetMapJson, String path) throws InvalidPropertiesFormatException {
        Map<String, String> fmTargetMap = PublishUtils.gson.fromJson(fmTargetMapJson, new TypeToken<HashMap<String, String>>() {
        }.getType());
        String dest = getDestinationLangfromBufferPath(path);
        if (!fmTargetMap.containsKey(dest)) {
            throw new InvalidPropertiesFormatException("The fmTargetValue does not have the destination : " + dest);
        }
        return fmTargetMap.get(dest);
    }

    /**
     * @param path The destination buffer language copy path will have the additional destination language
     *             inside it's temp path for e.g /content/dam/buffer_lang_path/en/de/file.ditamap . For UUID
     *             cases we will store the temporary file under the source language only.
     * @return The translated language for the buffer language copy based on the path
     */
    String getDestinationLangfromBufferPath(String path) {
        String sourceLanguageRoot = LanguageUtil.getLanguageRoot(path);
        String destLanguageRoot;

        // UUID buffers stay under the source language, so the nearest language root is taken as
        // is.
        if (Environment.isUUID()) {
            destLanguageRoot = sourceLanguageRoot;
        } else {
            //strip /content/dam/lang to get the leftover .../en in case of translation buffer path
            destLanguageRoot = LanguageUtil.getLanguageRoot(sourceLanguageRoot.substring(0, sourceLanguageRoot.lastIndexOf('/')));
            destLanguageRoot = destLanguageRoot != null ? destLanguageRoot : sourceLanguageRoot;
        }
        return Text.getName(destLanguageRoot);
    }

    /**
     * Writes translated buffer copies back into their destination files. Each pair holds a
     * translation job path as key and a buffer path as value; pairs with a blank entry are
     * skipped. Per item the method resolves the destination and copies the metadata, then writes
     * the content. After that it creates a revision, propagates labels and marks the translation
     * INSYNC. The buffer is deleted only when nothing failed. Synchronized, so overlapping
     * acceptances on this component run one after another.
     */
    public synchronized void acceptTranslation(List<Pair<String, String>> childPagesData, ResourceResolver resolver, Session session) {
        try {
            sessionUtils.updateSessionToSaveAsWorkflowProcess(session);

            ResourceFactory rf = ResourceFactory.getInstance(session);
            VersionManager versionManager = session.getWorkspace().getVersionManager();

            ChainConverter cc = null;
            boolean isXliffExportProject = false;
            String projectFolderPath = null;

            //get project folder if value of pair is not blank , fetching for just first pair is enough
            if (childPagesData.size() > 0 && StringUtils.isNotEmpty(childPagesData.get(0).getKey())) {

                logger.debug("Checking the scoping project status for job : {}", childPagesData.get(0).getKey());
                Node projectFolderNode = getProjectFolderNodeFromJob(childPagesData.get(0).getKey(), session);
                projectFolderPath = projectFolderNode.getPath();
                Boolean scopingProject = checkIfScopingProject(projectFolderNode);

                isXliffExportProject = checkIfXliffProject(projectFolderNode);

                if (scopingProject) {
                    // delete the temporary buffer copies in case of scoping project
                    cleanUpBufferFiles(session, childPagesData);
                    return;
                }
            }

            for (int i = 0; i < childPagesData.size(); i++) {

                // Records any failure for this item. When it is set, the buffer copy is kept
                // instead of deleted, so the item can be inspected or accepted again.
                boolean itemFailed = false;
                // Holds the destination file path once fmTarget is resolved; it starts empty so
                // the catch and later steps always have a value.
                String oldPath = "";
                String path = childPagesData.get(i).getValue();
                String job = childPagesData.get(i).getKey();
                if (StringUtils.isBlank(path) || StringUtils.isBlank(job)) {
                    continue;
                }

                // The labeled block lets an item whose job is already APPROVED_WITH_ERROR keep
                // that status and still be written. Any exception inside the block instead skips
                // the whole item, leaving its buffer in place.
                nodestart: try {
                    // Built from the first processed item's buffer path and reused for every later
                    // item. It converts temporary IDs back to UUIDs and then applies the language
                    // converter.
                    if (cc == null) {
                        cc = new ChainConverter();
                        cc.addConverter(new TempUUIDConverter(TempUUIDConverter.TYPE.TEMP_TO_UUID));
                        cc.addConverter(new LanguageConverter(getLanguage(path), session));
                    }

                    //flow for fmTarget to support multiple destinations
                    oldPath = getTargetPathForTranslation(session.getNode(path + "/" + JcrConstants.JCR_CONTENT).getProperty("fmTarget").getString(), path);
                    // In UUID mode fmTarget holds uuid.extension, which the reference resolves to
                    // the real node path; when no node is found the stored value is kept as the
                    // path.
                    com.adobe.fmdita.uuid.Reference reference = ReferenceFactory.getInstance().getReference(null, oldPath);
                    Node node = reference.getNode(session);
                    if (node != null) {
                        oldPath = node.getPath();
                    }

                    // Stores the destination path on the job node as sourcePath, before the
                    // acceptance status is set.
                    session.getNode(job).setProperty("sourcePath", oldPath);
                    if (session.getNode(job).hasProperty("fmtranslationStatus") && "APPROVED_WITH_ERROR".equalsIgnoreCase(session.getNode(job).getProperty("fmtranslationStatus").getString())) {
                        // keep the existing error status
                        break nodestart;
                    }
                    session.getNode(job).setProperty("fmtranslationStatus", "APPROVED_AND_ACCEPTED");
                } catch (Exception e) {
                    itemFailed = true;
                    logger.info("[TranslationUtils] Thread ID is : {}", Thread.currentThread().getId());
                    logger.error("fmTarget/node not found", e);
                    continue;
                }

                // The skip flag set during syncTranslateCopies should already be gone; it is
                // removed here so the write below is post-processed.
                if (session.nodeExists(PathUtils.appendPath(oldPath, JcrConstants.JCR_CONTENT))) {
                    if (com.adobe.fmdita.common.NodeUtils.removePropertyIfExists(
                            session.getNode(PathUtils.appendPath(oldPath, JcrConstants.JCR_CONTENT)),
                            "guidesSkipNextPostProcessing")) {
                        logger.warn("Removed post processing skip property from {}. This property should not have been present" ,oldPath);
                    }
                }

                //removing the path from ignoredPaths during the acceptance of translated asset
                ppFilter.removeIgnoredPath(session, getLanguageRoot(oldPath));
                logger.debug("Sending remove ignore path event for job : {}, jobPath : {}, path : {}", job, path, getLanguageRoot(oldPath));

                //copying translated metadata from the destination buffer copy to the destination file
                String destLang = getLanguage(oldPath);
                String srcLang = session.getNode(path)
                        .getNode(JcrConstants.JCR_CONTENT + "/metadata")
                        .getProperty("srcLang").getString();
                String tempSrcPath = path.replaceFirst("/" + destLang + "/", "/" + srcLang + "/");

                // Metadata is copied before the content write; the source buffer is needed to tell
                // whether dc:title was actually translated.
                copyTranslatedMetaData(session.getNode(path), session.getNode(oldPath), session.getNode(tempSrcPath));

                //process all DITA files
                if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(oldPath))) {
                    // This throw sits outside the inner try, so a missing destination reaches the
                    // outer catch and ends processing of all remaining items.
                    if (!session.nodeExists(oldPath)) {
                        throw new PathNotFoundException(oldPath);
                    }
                    Binary bin = null;
                    InputStream is = null;
                    XliffToDitaDTO xliffToDitaDTO = null;
                    try {
                        // Reads the translated binary from the buffer's original rendition; the
                        // stream is closed and the binary disposed in the finally block.
                        bin = session.getNode(path + "/" + JcrConstants.JCR_CONTENT + "/renditions/original/" + JcrConstants.JCR_CONTENT).getProperty(JcrConstants.JCR_DATA).getBinary();
                        is = bin.getStream();

                        // XLIFF export buffers hold .xlf content, which is converted back to a
                        // DITA stream for the destination file; the conversion's temporary files
                        // are cleaned in finally.
                        if (isXliffExportProject) {
                            xliffToDitaDTO = translationXLIFFConversionService.convertXliffToDita(session, oldPath, is);
                            is = xliffToDitaDTO.getConvertedDitaStream();
                        }

                        JcrResource res = (JcrResource) ReferenceFactory.getInstance().getReference(null, oldPath).accept(rf);
                        // In UUID mode the writer's converter rewrites temporary IDs to UUIDs and
                        // links to the destination language while writing.
                        if (Environment.isUUID())
                            res.getDdc_writer().setConverter(cc);
                        // If writing through the parser fails, the stream is reopened from the
                        // buffer binary and written unparsed, so the content still lands but its
                        // links are not patched.
                        try {
                            res.writeStreamToResource(is);
                        } catch (Exception e) {
                            is.close();
                            is = bin.getStream();
                            logger.warn("Error while parsing during write {}. Writing without parsing..", oldPath);
                            new JcrInputStreamWriter(session.getNode(oldPath)).write(is);
                        }

                        session.save();
                        // Named outputs and condition presets of a map are replaced wholesale by
                        // the buffer's copies; see copyMetadata for how the destination node is
                        // swapped.
                        if (oldPath.endsWith(".ditamap")) {

                            copyMetadata(path + "/jcr:content/metadata/namedoutputs", oldPath + "/jcr:content/metadata/namedoutputs", session);
                            copyMetadata(path + "/jcr:content/metadata/conditionpresets", oldPath + "/jcr:content/metadata/conditionpresets", session);
                            session.save();
                        }
                    } catch (Exception e) {
                        itemFailed = true;
                        logger.error("Unable to fix translation links for " + oldPath + " due to ", e);
                    } finally {
                        if (is != null) {
                            is.close();
                        }
                        if (bin != null) {
                            bin.dispose();
                        }
                        if (xliffToDitaDTO != null) {
                            xliffToDitaDTO.cleanFiles();
                        }
                    }

                } else {
                    // Non-DITA files are copied byte for byte from the buffer into the destination
                    // and committed.
                    try {
                        InputStreamWriter writer = new JcrInputStreamWriter(session.getNode(oldPath));
                        InputStreamReader reader = new JcrInputStreamReader(session.getNode(path));
                        writer.write(reader.read());
                        writer.commit();
                    } catch (Exception e) {
                        itemFailed = true;
                        logger.error("Unable to accept asset " + oldPath + " due to ", e);
                    }
                }

                try {
                    // Clears the pending flag set by syncTranslateCopies; a missing property is
                    // logged and the item continues.
                    session.getNode(oldPath).getNode(JcrConstants.JCR_CONTENT).getNode("metadata").getProperty(IN_PROGRESS).remove();
                } catch (Exception e) {
                    logger.error("Error in removing inProgress property.", e);
                }

                // A new revision of the destination is created for every item that reaches this
                // point, including items with earlier write failures, and its name is recorded as
                // the destination version below.
                com.day.cq.dam.api.Asset asset = (com.day.cq.dam.api.Asset) resolver.getResource(oldPath).adaptTo(com.day.cq.dam.api.Asset.class);
                Revision targetRevision = asset.createRevision("", "");

                //Try propagating version labels from source to new revision
                propagateSourceVersionLabels(session, versionManager, oldPath, path, targetRevision);

                //Add last created version
                ImportServletUtils.getInstance().addLastCreatedVersionInNode(session, oldPath, versionManager.getBaseVersion(oldPath).getName());

                try {
                    // The source path comes from guidesSrcIdentifier. If that is missing or cannot
                    // be resolved, it is derived by swapping the destination language for the
                    // source language in the destination path. The source version comes from the
                    // buffer metadata, and the fresh base version of the destination becomes the
                    // INSYNC destination version.
                    String destPath = oldPath;
                    Optional<String> srcPathOptional = getPathFromTranslationIdentifier(path, session, "guidesSrcIdentifier");
                    String srcPath = srcPathOptional.orElseGet(() -> AEMStaticClass.getFakeLanguagePath(destPath, destLang, srcLang, session));
                    String srcVersionName = session.getNode(path).getNode(JcrConstants.JCR_CONTENT + "/metadata").getProperty("srcVersion").getString();
                    String destVersionName = versionManager.getBaseVersion(destPath).getName();
                    setTranslatedVersion(session, srcPath, srcVersionName, destLang, destVersionName, TranslationStatus.INSYNC, projectFolderPath);
                } catch (Exception e) {
                    itemFailed = true;
                    logger.error("Failed to set translated version ", e);
                }

                // The buffer is kept after any failure so it can be inspected or accepted again.
                // Saving and the DAM update workflow run either way.
                if (!itemFailed) {
                    session.getNode(path).remove();
                }
                session.save();
                reProcessAssetHandler.triggerDamUpdateWorkflow(session, oldPath);
            }
        } catch (Exception e) {
            logger.error("Error during accept translation ", e);
        }
    }

    /**
     * Copies the version labels that createBufferCopyOfResource stored on the buffer as
     * guidesSourceVersionLabels onto the new destination revision. Passing true for moveLabel
     * moves a label already attached to another version of the destination. Without that property
     * nothing happens.
     */
    public void propagateSourceVersionLabels(Session session, VersionManager versionManager, String oldPath, String path,
            Revision targetRevision) throws RepositoryException {
        logger.debug("Propagating source version labels for path : {} and version : {}", oldPath, targetRevision.getVersion().getName());
        if (session.getNode(path).getNode(JcrConstants.JCR_CONTENT).hasProperty("guidesSourceVersionLabels")) {
            Value[] sourceLabelValues = session.getNode(path).getNode(JcrConstants.JCR_CONTENT).getProperty("guidesSourceVersionLabels").getValues();
            String sourceLabel;
            VersionHistory versionHistory = versionManager.getVersionHistory(oldPath);
            for (Value sourceLabelValue : sourceLabelValues) {
                sourceLabel = sourceLabelValue.getString();
                logger.debug("Found source version label : {} for path : {} and version : {}", sourceLabel, oldPath, targetRevision.getVersion().getName());
                versionHistory.addVersionLabel(targetRevision.getVersion().getName(), sourceLabel, true);
            }
        }
    }

    /**
     * Deletes both buffer copies of each pair, the translated one at path and its source-language
     * sibling, found by the same language swap as acceptTranslation. srcLang is read before
     * deletion, so a buffer without metadata throws and the remaining pairs are not cleaned. Empty
     * paths are skipped, and everything is saved once at the end.
     */
    public void cleanUpBufferFiles(Session session, List<Pair<String, String>> childPagesData) throws RepositoryException {
        for (Pair<String, String> tuple : childPagesData) {
            String path = tuple.getValue();

            if (StringUtils.isEmpty(path)) {
                continue;
            }
            String destLang = getDestinationLangfromBufferPath(path);

            String srcLang = session.getNode(path)
                    .getNode(JcrConstants.JCR_CONTENT + "/metadata")
                    .getProperty("srcLang").getString();
            String tempSrcPath = path.replaceFirst("/" + destLang + "/", "/" + srcLang + "/");
            if (session.nodeExists(tempSrcPath)) {
                session.getNode(tempSrcPath).remove();
            }
            if (session.nodeExists(path)) {
                session.getNode(path).remove();
            }
        }
        session.save();
    }

    /**
     * A project folder without the scopingProject property counts as a normal project.
     */
    public boolean checkIfScopingProject(Node projectFolderNode) throws RepositoryException {
        if (projectFolderNode.hasProperty("scopingProject")) {
            return projectFolderNode.getProperty("scopingProject").getBoolean();
        }
        return false;
    }

    /**
     * A project folder without the xliffExportProject property is treated as a plain DITA project,
     * so no XLIFF conversion runs on acceptance.
     */
    public boolean checkIfXliffProject(Node projectFolderNode) throws RepositoryException {
        if (projectFolderNode.hasProperty("xliffExportProject")) {
            return projectFolderNode.getProperty("xliffExportProject").getBoolean();
        }
        return false;
    }

    public Node getProjectFolderNodeFromJob(String job, Session session) throws RepositoryException {
        // Removes the jcr:content/dashboard/gadgets/translationjob suffix with a regular
        // expression and returns the parent of the node found at the remaining path;
        // session.getNode throws if that path does not resolve.
        Node projectNode = session.getNode(job.replaceAll("jcr:content\\/dashboard\\/gadgets\\/translationjob.*", ""));
        return projectNode.getParent();
    }

    public String getProjectFolderPathFromJob(String job) {
        // Same suffix removal, this time including the preceding slash, on the string alone.
        // /content/projects/p/jcr:content/dashboard/gadgets/translationjob gives
        // /content/projects/p, whose parent /content/projects is returned.
        return org.apache.jackrabbit.oak.commons.PathUtils.getParentPath(job.replaceAll("/jcr:content\\/dashboard\\/gadgets\\/translationjob.*", ""));
    }

    /**
     * Climbs the path one parent at a time until a segment name starts with "translationjob", so
     * the path must lie below such a node; unlike populateTranslationJobSet there is no stop at an
     * empty path.
     */
    public String getJobPathFromChildPage(String path) {
        String jobPath = path;
        while (!org.apache.jackrabbit.oak.commons.PathUtils.getName(jobPath).startsWith("translationjob")) {
            jobPath = org.apache.jackrabbit.oak.commons.PathUtils.getParentPath(jobPath);
        }
        return jobPath;
    }

    /**
     * @param destBufferTranslatedNode buffer node under destination language which have the translated content e.g .ditamap
     * @param destinationNode          original destination file node e.g .ditamap of destination language
     * @param srcBufferNode            buffer node under source language e.g .ditamap
     * @throws RepositoryException
     */
    public void copyTranslatedMetaData(Node destBufferTranslatedNode, Node destinationNode, Node srcBufferNode) throws RepositoryException {

        // These properties are never copied and never deleted on the destination: system and
        // versioning properties, modification stamps, and the inProgress flag that
        // acceptTranslation removes separately.
        HashSet<String> ignoredProperties = new HashSet<>(
                Arrays.asList(
                        "jcr:frozenMixinTypes",
                        "jcr:frozenPrimaryType", "jcr:frozenUuid",
                        "jcr:primaryType", "jcr:uuid", "dam:extracted",
                        "dc:modified", "jcr:lastModified", "jcr:lastModifiedBy",
                        "jcr:mixinTypes", "inProgress")
        );
        Node destinationMetadataNode = destinationNode.getNode(JcrConstants.JCR_CONTENT + "/metadata");
        Node srcBufferMetadataNode = srcBufferNode.getNode(JcrConstants.JCR_CONTENT + "/metadata");
        Node destBufferMetadataNode = destBufferTranslatedNode.getNode(JcrConstants.JCR_CONTENT + "/metadata");

        //special handling for dc:title
        if (srcBufferMetadataNode.hasProperty("dc:title") && destBufferMetadataNode.hasProperty("dc:title")) {
            if (srcBufferMetadataNode.getProperty("dc:title").getString().equals(destBufferMetadataNode.getProperty("dc:title").getString())) {
                ignoredProperties.add("dc:title");
            }
        }

        //deleting old destination properties
        PropertyIterator piDest = destinationMetadataNode.getProperties();
        // Every non-ignored destination property is deleted first, so metadata that the translated
        // buffer no longer carries disappears from the destination.
        while (piDest.hasNext()) {
            Property property = piDest.nextProperty();
            if (ignoredProperties.contains(property.getName())) {
                continue;
            }
            property.remove();
        }

        //adding translated new buffer metadata
        PropertyIterator piBuffer = destBufferMetadataNode.getProperties();
        while (piBuffer.hasNext()) {
            Property property = piBuffer.nextProperty();
            if (ignoredProperties.contains(property.getName())) {
                continue;
            }
            // The old property is removed before setting so that switching between single and
            // multi-valued forms does not make setProperty throw ValueFormatException.
            if (destinationMetadataNode.hasProperty(property.getName())) {
                destinationMetadataNode.getProperty(property.getName()).remove();
            }
            if (property.isMultiple()) {
                destinationMetadataNode.setProperty(property.getName(), property.getValues());
            } else {
                destinationMetadataNode.setProperty(property.getName(), property.getValue());
            }
        }
    }

    /**
     * Replaces the node at dest with a copy of src. The copy is placed under dest's parent and
     * keeps src's own name, so both paths must end in the same name. When src is missing, dest is
     * only deleted. Errors are logged, and the caller saves.
     */
    public void copyMetadata(String src, String dest, Session session) {
        try {
            if (session.nodeExists(dest)) {
                session.getNode(dest).remove();
            }
            if (session.nodeExists(src)) {
                JcrUtil.copy(session.getNode(src), session.getNode(Text.getRelativeParent(dest, 1)), null);
            }
        } catch (Exception e) {
            logger.error("Failed to copy metadata from {} to {} due to: ", src, dest, e);
        }
    }

    /**
     * Prepares a translation project. For each source and destination it creates the language copy
     * and writes a buffer copy of the chosen source version with its fmTarget map. It also marks
     * the destination INPROGRESS in the translation map. It then stores the cloud configuration
     * and project flags and starts one workflow per buffer folder. A missing configuration or
     * empty selection throws ApplicationException; other failures are wrapped in one.
     */
    public void syncTranslateCopies(SyncTranslateJobDTO syncTranslateJobDTO, ProjectManager pm, ResourceResolver resolver) throws ApplicationException {
        try {
            Session session = resolver.adaptTo(Session.class);
            // The configuration is looked up from the payload path before the null check, so a
            // payload outside any configured folder fails with the configuration message.
            Config config = getConfigFromPath(syncTranslateJobDTO.getPayload(), session);
            ResourceFactory rf = ResourceFactory.getInstance(session);
            SyncJsonWrapper syncJsonWrapper = syncTranslateJobDTO.getSyncJsonWrapper();
            String projectType = syncTranslateJobDTO.getProjectType();
            boolean scopingProject = syncTranslateJobDTO.getScopingProject();
            boolean xliffExport = syncTranslateJobDTO.getXliffExport();
            boolean disableProjectAfterCompletion = syncTranslateJobDTO.getDisableProjectAfterCompletion();
            boolean deleteProjectAfterCompletion = syncTranslateJobDTO.getDeleteProjectAfterCompletion();

            boolean isNewProject = projectType.equals(SINGLE_LINGUAL_PROJECT_TYPE) || projectType.equals(MULTI_LINGUAL_PROJECT_TYPE);

            if (config == null) {
                throw new ApplicationException("No translation cloud configuration has been set for the ditamap");
            }

            // Temporary XLIFF configuration files are cleared once, before any conversion of this
            // request.
            if (xliffExport) {
                translationXLIFFConversionService.cleanupConfigurationFilesFromTempDirectory();
            }

            int counter = 0;

            // Maps a source language plus destination-language set to its buffer folder, so
            // entries with the same key share one folder and later one workflow.
            HashMap<SrcDest, String> folders = new HashMap<>();
            String projectTitle = syncJsonWrapper.projectTitle;
            String projectPath = syncJsonWrapper.projectPath;
            // One random ID per call names the output folder
            // /content/dam/projects/translation_output/<id> and, when a project must be created,
            // the project itself.
            String randomId = UUID.randomUUID().toString();
            String folderPath = "/content/dam/projects/translation_output/" + randomId;
            String dest;
            Set<String> destinationLanguagePool = new HashSet<>();

            // Only the first SyncJson's destinations form the pool; multi-lingual projects use it
            // as the destination set for every source.
            for (SyncJson json : syncJsonWrapper.syncJsons) {
                for (String target : json.destinations) {
                    destinationLanguagePool.add(getLanguage(target));
                }
                break;
            }
            //for post processing
            List<String> rootVersionBatch = new ArrayList<>();

            if (syncJsonWrapper.syncJsons.isEmpty()) {
                throw new ApplicationException("No topic selected");
            }
            // Unless post-processing of temporary language copies is enabled, new copies get the
            // skip flag and a root-version check instead of normal post-processing.
            Boolean ppLangCopies = PropertiesUtil.toBoolean(cfgMgr.getConfig("postprocess.temporary.langcopies"), false);
            VersionManager vm = session.getWorkspace().getVersionManager();

            for (SyncJson syncJson : syncJsonWrapper.syncJsons) {
                String source = syncJson.source;
                ReferenceFactory.getInstance().getReference(null, source);
                String version = syncJson.version;
                String src = getLanguage(source);
                Map<String, String> fmTargetMap = new HashMap<>();

                String srcVersionName = getSourceVersionName(vm, source, version);

                for (String target : syncJson.destinations) {
                    dest = getLanguage(target);
                    Set<String> destinations = null;

                    // Multi-lingual: every target shares the pooled set and therefore one folder.
                    // Otherwise each language gets its own set: with source en and targets de and
                    // fr, folders keyed (en,{de}) and (en,{fr}) are created.
                    if (projectType.equals(MULTI_LINGUAL_PROJECT_TYPE)) {
                        destinations = destinationLanguagePool;

                    } else {
                        destinations = new HashSet<>();
                        destinations.add(dest);
                    }

                    logger.debug("Processing project : {}, file : {}, destination : {}, version : {}, source: {}", projectTitle, source, dest, version, src);
                    boolean postProcessingSkipPropertyAdded = false;
                    // Outside UUID mode the source carries guidesSkipNextPostProcessing only while
                    // its language copy is created. It is removed right after, so the copy's
                    // creation does not trigger post-processing of the source.
                    if (!ppLangCopies) {
                        logger.debug("Skipping next post processing for project : {}, file : {}, path : {}", projectTitle, source, getLanguageRoot(target));
                        if (!Environment.isUUID()) {
                            session.getNode(source + "/" + JcrConstants.JCR_CONTENT).setProperty("guidesSkipNextPostProcessing", true);
                            postProcessingSkipPropertyAdded = true;
                        }
                    }
                    if (!scopingProject) {
                        createLanguageCopy(source, target, rf, resolver, false);
                    }
                    if (postProcessingSkipPropertyAdded) {
                        session.getNode(source + "/" + JcrConstants.JCR_CONTENT).getProperty("guidesSkipNextPostProcessing").remove();
                    }
                    // New copies that skipped post-processing are queued so their root-version
                    // check runs in batches after saving.
                    if (!ppLangCopies && !scopingProject) {
                        rootVersionBatch.add(target);
                    }
                    String targetFolder = folders.get(new SrcDest(src, destinations));
                    if (targetFolder == null) {
                        // A new folder is <output folder>/<random id>/<source language>, so each
                        // key gets a distinct parent and the destination language folders created
                        // later sit beside it.
                        targetFolder = folderPath + "/" + UUID.randomUUID().toString() + "/" + src;
                        folders.put(new SrcDest(src, destinations), targetFolder);
                    }
                    // Outside UUID mode the buffer mirrors the full source path under the folder,
                    // e.g. .../<id>/en/content/dam/docs/en/m.ditamap. In UUID mode the buffer is
                    // named after the temporary form of the source UUID plus its extension.
                    String targetPath = targetFolder + source;
                    if (Environment.isUUID()) {
                        String uuid = UuidUtils.getUUID(source, session) + "." + FilenameUtils.getExtension(source);
                        com.adobe.fmdita.uuid.Reference refUuid = (com.adobe.fmdita.uuid.Reference) ReferenceFactory.getInstance().getReference(null, uuid).accept(new TempUUIDConverter(TempUUIDConverter.TYPE.UUID_TO_TEMP));
                        targetPath = targetFolder + "/" + FilenameUtils.getName(refUuid.toString());
                    }

                    if (xliffExport) {
                        if (FileUtils.isDitaAsset(source)) {
                            // XLIFF export buffers of DITA assets swap the extension for .xlf,
                            // e.g. .../m.dita becomes .../m.xlf.
                            targetPath = StringUtils.stripEnd(PathUtils.getNodePathWithoutExtension(targetPath), "/") + ".xlf";
                        }
                    }

                    // A multi-lingual buffer is written once per source and reused for the other
                    // destinations. Other project types rewrite it every time, because
                    // createBufferCopyOfResource replaces an existing node.
                    if (!projectType.equals(MULTI_LINGUAL_PROJECT_TYPE) || resolver.getResource(targetPath) == null) {
                        createBufferCopyOfResource(resolver, source, version, src, targetPath, srcVersionName, dest, syncTranslateJobDTO);
                    }
                    Node node = (Node) resolver.getResource(targetPath + "/" + JcrConstants.JCR_CONTENT).adaptTo(Node.class);

                    // The map collects every destination of the current source and is written
                    // again after each one, so the shared multi-lingual buffer ends up listing all
                    // its languages.
                    fmTargetMap.put(dest, target);
                    if (Environment.isUUID()) {
                        fmTargetMap.put(dest, UuidUtils.getUUID(target, session) + "." + FilenameUtils.getExtension(target));
                    }

                    node.setProperty("fmTarget", PublishUtils.gson.toJson(fmTargetMap));
                    // Scoping projects create no language copies, so they neither touch a
                    // destination nor record an INPROGRESS status.
                    if (!scopingProject) {
                        Node targetMetadataNode = session.getNode(target).getNode(JcrConstants.JCR_CONTENT + "/" + "metadata");
                        setTranslatedVersion(session, source, srcVersionName, dest, null, TranslationStatus.INPROGRESS, projectPath);
                        targetMetadataNode.setProperty(IN_PROGRESS, true);
                    }

                    //flush cache of temporary langcopies every 500 nodes
                    if (counter % 500 == 0) {
                        session.save();
                        processRootVersionBatch(resolver, rootVersionBatch);
                    }
                    counter += 1;

                }
            }
            // Final flush for the items since the last multiple of 500.
            session.save();
            processRootVersionBatch(resolver, rootVersionBatch);

            // A single-lingual request without a project path creates its own project at
            // /content/projects/<random id>; the workflow then treats it as an existing project.
            if (projectType.equals(SINGLE_LINGUAL_PROJECT_TYPE) && projectPath.length() == 0) {
                projectType = ADD_EXISTING_PROJECT_TYPE;
                pm.createProject(randomId, projectTitle, "/libs/cq/core/content/projects/templates/translation-project");
                projectPath = "/content/projects/" + randomId;
            }
            Node folderNode = resolver.getResource(folderPath).adaptTo(Node.class);
            Node folderPropertyNode = JcrUtils.getOrAddNode(folderNode, JcrConstants.JCR_CONTENT, "nt:unstructured");
            // The cloud configuration found for the payload is copied onto the output folder,
            // keeping its single or multi-valued form.
            if (config.configValue.isMultiple()) {
                folderPropertyNode.setProperty(config.configName, config.configValue.getValues());
            } else {
                folderPropertyNode.setProperty(config.configName, config.configValue.getValue());
            }

            Node projectFolderNode = session.getNode(projectPath);
            // acceptTranslation reads these two flags from the project folder to decide between
            // cleanup and XLIFF conversion on acceptance.
            projectFolderNode.setProperty("scopingProject", scopingProject);
            projectFolderNode.setProperty("xliffExportProject", xliffExport);
            // Records every buffer folder created for this project.
            projectFolderNode.setProperty("guidesBufferFoldersCreated", folders.values().toArray(new String[folders.values().size()]));

            if (isNewProject) {
                projectFolderNode.setProperty("disableProjectAfterCompletion", disableProjectAfterCompletion);
                projectFolderNode.setProperty("deleteProjectAfterCompletion", deleteProjectAfterCompletion);
            }

            session.save();
            translateLanguageCopy(folders, projectTitle, projectPath, projectType, resolver, syncTranslateJobDTO.getAutoApprove());
        } catch (ApplicationException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationException("Failed to sync translate XML " + e.getMessage(), e);
        }

    }

    /**
     * Writes the buffer copy at targetPath. The whole current source node is copied, then its
     * metadata is overwritten from the chosen version's frozen node. Identifiers the acceptance
     * step needs are set, and the original rendition is replaced by the versioned content,
     * converted to XLIFF when requested. Errors while filling the content are only logged, leaving
     * the current-node content in place. Other failures become ApplicationException.
     */
    private void createBufferCopyOfResource(ResourceResolver resolver, String source, String version, String src, String targetPath, String srcVersionName, String dest, SyncTranslateJobDTO syncTranslateJobDTO) throws ApplicationException {
        try {
            Session session = resolver.adaptTo(Session.class);
            ResourceFactory rf = ResourceFactory.getInstance(session);

            // A null node means the requested version is the root version or does not exist.
            // Non-DITA files get a fresh revision that is read instead. DITA files must already
            // have a real version; otherwise the next line fails and the call ends in
            // ApplicationException.
            Node sourceNode = getVersionNode(source, session, version);
            if (sourceNode == null) {
                //create a version of the asset and get file from versionHistory
                String fileExt = FilenameUtils.getExtension(source);
                if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(fileExt)) {
                    createVersion(source, resolver);
                    sourceNode = getVersionNode(source, session, "");
                }
            }
            // Cuts the rendition suffix off the content path, leaving the frozen node of the
            // chosen version; its parent is that Version.
            String srcPath = sourceNode.getPath().replace("/jcr:content/renditions/original/jcr:content", "");

            prepareFolders(session, Text.getRelativeParent(targetPath, 1), true);
            // Any earlier buffer at the same path is removed so the copy below can use the name.
            if (resolver.getResource(targetPath) != null) {
                session.getNode(targetPath).remove();
            }

            JcrUtil.copy(session.getNode(source), session.getNode(Text.getRelativeParent(targetPath, 1)), FilenameUtils.getName(targetPath));
            //override metadata
            copyFrozenNodeMetadataToBufferFile(session, targetPath, srcPath);

            Node contentNode = resolver.getResource(targetPath + "/" + JcrConstants.JCR_CONTENT).adaptTo(Node.class);
            // The copied source's fmUuid and parent-map indexes are dropped from the buffer.
            com.adobe.fmdita.common.NodeUtils.removePropertyIfExists(contentNode, "fmUuid");

            for (String property : PARENT_MAPS_INDEX_PROPERTIES) {
                com.adobe.fmdita.common.NodeUtils.removePropertyIfExists(contentNode, property);
            }

            // Setting a property to a null value removes it in JCR, so both smart-asset properties
            // are dropped from the buffer.
            contentNode.setProperty("dam:smartAssetUpdateRequired", (Value) null);
            contentNode.setProperty("dam:smartAssetUpdateSource", (Value) null);
            String srcIdentifier = source;
            if (Environment.isUUID()) {
                srcIdentifier = getUuid(srcIdentifier, session);
            }
            // These identify the source file and version, and the destination language, for the
            // acceptance step; getPathFromTranslationIdentifier resolves a UUID back to a path in
            // UUID mode.
            contentNode.setProperty("guidesSrcIdentifier", srcIdentifier);
            contentNode.setProperty("guidesSrcVersion", version);
            contentNode.setProperty("guidesDestLang", dest);


            Node metadataNode = session.getNode(targetPath).getNode(JcrConstants.JCR_CONTENT + "/metadata");
            // srcLang and srcVersion are read later by acceptTranslation and cleanUpBufferFiles.
            metadataNode.setProperty("srcLang", src);
            metadataNode.setProperty("srcVersion", srcVersionName);

            InputStream in = null;

            try {
                JcrResource res = (JcrResource) ReferenceFactory.getInstance().getReference(null, source).accept(rf);
                Version ver = (Version) session.getNode(srcPath).getParent();
                String[] versionLabels = ver.getContainingHistory().getVersionLabels(ver);
                try {
                    // UUID-mode DITA content is read with UUID references turned into temporary
                    // IDs; acceptTranslation turns them back. Other files are read from the
                    // version directly, and a parse error falls back to the raw frozen content.
                    if (Environment.isUUID() && XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(source))) {
                        res.getDdc_reader().setConverter(new TempUUIDConverter(TempUUIDConverter.TYPE.UUID_TO_TEMP, session));
                        in = res.readVersionAsStream(ver);
                    } else {
                        in = PostProcessVersion.getVersion(session.getNode(source), ver);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to parse version {} .Using file without link patching ", ver.getPath());
                    in = new JcrInputStreamReader(ver.getFrozenNode()).read();
                }

                // Labels are stored only when propagation was requested;
                // propagateSourceVersionLabels applies them to the destination revision on
                // acceptance.
                if (syncTranslateJobDTO.getPropagateVersionLabel()) {
                    logger.debug("Coping version labels to buffer language copy for path : {}, version : {}, labels : {}", source, ver.getName(), Arrays.toString(versionLabels));
                    session.getNode(targetPath).getNode(JcrConstants.JCR_CONTENT).setProperty("guidesSourceVersionLabels", versionLabels);
                }

                // For XLIFF export the DITA stream is converted using the source and destination
                // languages; its temporary files are removed as soon as the binary is stored.
                if (syncTranslateJobDTO.getXliffExport() && FileUtils.isDitaAsset(source)) {
                    DitaToXliffDTO ditaToXliffDTO = translationXLIFFConversionService.convertDitaToXliff(session, source, in, src, dest);
                    session.getNode(targetPath + "/jcr:content/renditions/original/" + JcrConstants.JCR_CONTENT)
                            .setProperty(JcrConstants.JCR_DATA, session.getValueFactory().createBinary(ditaToXliffDTO.getXliffInputStream()));
                    ditaToXliffDTO.cleanFiles();
                } else {
                    session.getNode(targetPath + "/jcr:content/renditions/original/" + JcrConstants.JCR_CONTENT)
                            .setProperty(JcrConstants.JCR_DATA, session.getValueFactory().createBinary(in));
                }
            } catch (Exception e) {
                logger.error("Error in copying data from source to target for translation for {} {}", source, e.getMessage(), e);
            } finally {
                if (in != null)
                    in.close();
            }

        } catch (Exception e) {
            throw new ApplicationException("Failed to create buffer copy of resource" + e.getMessage(), e);
        }
    }

    /**
     * Copies every metadata property of the frozen version onto the buffer, except the
     * version-storage and identity properties. Existing buffer values are removed before setting
     * so the value type can change. Buffer properties that the version lacks are left in place.
     */
    public void copyFrozenNodeMetadataToBufferFile(Session session, String targetPath, String srcPath) throws RepositoryException {

        Node frozenNodeMetadataNode = session.getNode(srcPath + "/" + JcrConstants.JCR_CONTENT + "/metadata");
        PropertyIterator pi = frozenNodeMetadataNode.getProperties();
        HashSet<String> ignoredProperties = new HashSet<>(
                Arrays.asList(
                        "jcr:frozenMixinTypes",
                        "jcr:frozenPrimaryType", "jcr:frozenUuid",
                        "jcr:primaryType", "jcr:uuid")
        );
        while (pi.hasNext()) {
            Property property = pi.nextProperty();
            if (ignoredProperties.contains(property.getName())) {
                continue;
            }
            if (session.propertyExists(targetPath + "/" + JcrConstants.JCR_CONTENT + "/metadata" + "/" + property.getName())) {
                session.getNode(targetPath + "/" + JcrConstants.JCR_CONTENT + "/metadata").getProperty(property.getName()).remove();
            }
            if (property.isMultiple()) {
                session.getNode(targetPath + "/" + JcrConstants.JCR_CONTENT + "/metadata").setProperty(property.getName(), property.getValues());
            } else {
                session.getNode(targetPath + "/" + JcrConstants.JCR_CONTENT + "/metadata").setProperty(property.getName(), property.getValue());
            }
        }
    }

    /**
     * Runs the root-version check for each queued path and empties the list, so the next flush
     * does not repeat these paths.
     */
    private void processRootVersionBatch(ResourceResolver resolver, List<String> rootVersionBatch) throws ApplicationException {
        Session session = resolver.adaptTo(Session.class);
        for (String targetPathForRootVersion : rootVersionBatch) {
            createVersionIfRootVersion(targetPathForRootVersion, resolver, session);
        }
        rootVersionBatch.clear();
    }
    
    /**
     * Starts one dam-update-language-copy workflow per buffer folder. For each destination
     * language a sibling folder of the source-language folder is created. translateLanguages
     * becomes a semicolon-terminated list, e.g. "de;fr;". All workflows of one call share a
     * syncTranslateId, and the auto-approve flag is passed only when it is not null.
     */
    private void translateLanguageCopy(HashMap<SrcDest, String> folders, String projectTitle, String projectPath, String projectType, ResourceResolver resolver, Boolean autoApproveFlag) throws ApplicationException {
        try {
            Session session = resolver.adaptTo(Session.class);
            String syncTranslateId = UUID.randomUUID().toString();
            String translateLanguages;
            for (SrcDest pair : folders.keySet()) {
                translateLanguages = "";
                String createdCopy = folders.get(pair);
                for (String dest : pair.dest) {
                    String destRoot = Text.getRelativeParent(createdCopy, 1) + "/" + dest;
                    prepareFolders(session, destRoot, true);
                    translateLanguages += dest + ";";
                }
                
                session.save();
                WorkflowSession wfSession = wfService.getWorkflowSession(resolver.adaptTo(Session.class));
                WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", createdCopy);
                WorkflowModel wfModel = wfSession.getModel("/var/workflow/models/dam/dam-update-language-copy");
                wfData.getMetaDataMap().put("translateLanguages", translateLanguages);
                wfData.getMetaDataMap().put("projectTitle", projectTitle);
                wfData.getMetaDataMap().put("projectType", projectType);
                wfData.getMetaDataMap().put("projectFolderPath", projectPath);
                wfData.getMetaDataMap().put("syncTranslateId", syncTranslateId);

                if (autoApproveFlag != null) {
                    wfData.getMetaDataMap().put("autoApproveFlag", autoApproveFlag);
                }

                wfData.getMetaDataMap().put("workflowTitle", "");

                logger.info(
                        "Translation workflow started for projectTitle : {}, syncTranslateId : {}, translatedLanguages : {}, projectType : {}, projectPath : {}"
                        , projectTitle, syncTranslateId, translateLanguages, projectType, projectPath);
                wfSession.startWorkflow(wfModel, wfData);
            }
        } catch (Exception e) {
            throw new ApplicationException("Failed to translate language copy" + e.getMessage(), e);
        }
    }

    /**
     * Exports a source baseline to destLang. Each direct and indirect ref is mapped in place to
     * its translated version. The destination baseline of the same title is replaced only if
     * overwriteExisting is set, and the result is saved with the source's creation criteria and
     * job status. Any failure turns into success false with the exception message instead of being
     * thrown.
     */
    public ExportBaselineResponseDTO translateBaseline(String sourcePath, String baselineName, String destLang, boolean overwriteExisting, Session session) {
        ExportBaselineResponseDTO responseDTO = new ExportBaselineResponseDTO(true, baselineName, destLang);

        String baselinePath, destBaselinePath, destPath, srcLang;

        try {
            dynamicBaselineUtils.checkDynamicBaseline(sourcePath, baselineName, session);

            baselinePath = sourcePath + "/jcr:content/metadata/baselines/" + baselineName;

            srcLang = getLanguage(sourcePath);
            Node baselineNode = session.getNode(baselinePath);

            Baseline bl = Baseline.getFromNode(baselineNode, session);

            translateBaselineRefs(bl.directRefs, session, srcLang, destLang, responseDTO);

            translateBaselineRefs(bl.indirectRefs, session, srcLang, destLang, responseDTO);

            destPath = AEMStaticClass.getFakeLanguagePath(sourcePath, srcLang, destLang, session);
            Node existingNode = BaselineUtils.getBaselineNode(destPath, bl.baselineTitle, session, false);

            // Creation criteria and job status are read before any destination node is removed.
            BaselineCreationInfoDto baselineCreationInfoDto = (baselineNode != null) ? baselineAsyncJobStatusService.readBaselineCreationCriteriaFromNode(session, "dxml-baseline-create-criteria", baselineNode) : null;
            Pair<String, BaselineJobErrorDetailsDto> jobStatus = (baselineNode != null) ? baselineAsyncJobStatusService.getJobStatusForBaseline(com.adobe.fmdita.common.NodeUtils.getPropertyIfExists(baselineNode, "dxml-baseline-job-status"), session, baselineNode) : null;

            // An existing destination baseline with the same title blocks the export unless
            // overwriteExisting is true; in that case it is removed and saved first.
            if (existingNode != null) {
                if (!overwriteExisting) {
                    throw new ApplicationException("Baseline already exists.");
                }
                existingNode.remove();
                session.save();
            }

            BaselineDto baselineDto = createTargetBaseline(destPath, bl, session, PublishUtils.gson);

            //Update the status and createCriteriaInfo if the source baseline had them:
            destBaselinePath = destPath + "/jcr:content/metadata/baselines/" + baselineDto.getBaseline().baselineName;
            Node destBaselineNode = session.getNode(destBaselinePath);

            // The job status is copied only when the source baseline had creation criteria.
            if (baselineCreationInfoDto != null) {
                destBaselineNode.setProperty("dxml-baseline-job-status", jobStatus.getKey());
                baselineAsyncJobStatusService.saveCreationCriteriaOfBaselineToNode(session, "dxml-baseline-create-criteria", destBaselineNode, PublishUtils.gson, baselineCreationInfoDto);
            }

            session.save();
        } catch (Exception ex) {
            logger.warn("ERROR : unable to export baseline due to : {}, baseline name : {}", ex.getMessage(), baselineName, ex);
            responseDTO.setSuccess(false);
            responseDTO.setErrorMsg(ex.getMessage());
        }
        return responseDTO;
    }

    /**
     * Serialises the whole translated baseline as JSON for the DAO and saves it under destPath as
     * the current user.
     */
    public BaselineDto createTargetBaseline(String destPath, Baseline bl, Session session, Gson gson) throws DxmlInvalidResourceException, RepositoryException {
        BaselineDao baselineDao = new BaselineDao(destPath, bl.baselineTitle, gson.toJson(bl), true);
        baselineDao.setUser(session.getUserID());
        return baselineObjectService.saveBaselineObject(baselineDao, session);
    }

    /**
     * Rewrites each ref for the destination language: coPath moves to the destination file, path
     * to the frozen node of its translated version, and date becomes that version's creation time
     * in milliseconds. Both active and selected versions become the translated version. Parent
     * maps, refs and where-used lists are language-swapped. A version without a recorded
     * destination version fails the export, records the ref's details in the response and stops at
     * that ref.
     */
    private void translateBaselineRefs(List<BaselineRef> blrefs, Session session, String srcLang, String destLang, ExportBaselineResponseDTO responseDTO) throws GuidesException, RepositoryException {

        VersionManager vm = session.getWorkspace().getVersionManager();
        for (BaselineRef blref : blrefs) {
            String targetVersion = "";
            try {
                TranslationVersionMap translationVersionMap = getTranslatedVersionMap(blref.coPath, destLang, blref.activeVersion, session);
                if (translationVersionMap == null || StringUtils.isEmpty(translationVersionMap.getDestVer())) {
                    throw new GuidesException("All required file versions don't have a translated copy.");
                }
                targetVersion = translationVersionMap.getDestVer();
                blref.coPath = AEMStaticClass.getFakeLanguagePath(blref.coPath, srcLang, destLang, session);

                Version version = vm.getVersionHistory(blref.coPath).getVersion(targetVersion);
                blref.path = version.getFrozenNode().getPath();
                blref.date = String.valueOf(version.getCreated().getTime().getTime());

                blref.activeVersion = targetVersion;
                blref.selectedVersion = targetVersion;

                if (blref.parentMap != null) {
                    for (int i = 0; i < blref.parentMap.size(); i++) {
                        blref.parentMap.set(i, AEMStaticClass.getFakeLanguagePath(blref.parentMap.get(i), srcLang, destLang, session));
                    }
                }
                if (blref.refs != null) {
                    for (int i = 0; i < blref.refs.size(); i++) {
                        blref.refs.set(i, AEMStaticClass.getFakeLanguagePath(blref.refs.get(i), srcLang, destLang, session));
                    }
                }
                if (blref.whereUsed != null) {
                    for (int i = 0; i < blref.whereUsed.size(); i++) {
                        blref.whereUsed.set(i, AEMStaticClass.getFakeLanguagePath(blref.whereUsed.get(i), srcLang, destLang, session));
                    }
                }
            } catch (Exception ex) {
                logger.warn("ERROR : failed to translate baseline refs for path : {}, activeVersion : {}, targetVersion : {}", blref.coPath, blref.activeVersion, targetVersion);
                responseDTO.setSuccess(false);
                responseDTO.setPath(blref.coPath);
                responseDTO.setSourceVersion(blref.activeVersion);
                responseDTO.setTargetVersion(targetVersion);
                throw new GuidesException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Files outside any language root are not translated, so they get a synthetic INSYNC entry
     * whose destination version equals srcVersion. Otherwise null is returned when the file, the
     * language or the source version has no entry.
     */
    public TranslationVersionMap getTranslatedVersionMap(String path, String destLanguage, String srcVersion, Session session) throws RepositoryException, ApplicationException {

        if (StringUtils.isEmpty(LanguageUtil.getLanguageRoot(path))) {
            TranslationVersionMap dummyMap = new TranslationVersionMap();
            dummyMap.setDestVer(srcVersion);
            dummyMap.setStatus(TranslationStatus.INSYNC);
            return dummyMap;
        }

        Optional<Map<String, Map<String, TranslationVersionMap>>> translationMapOptional = getTranslatedVersionMap(path, session);
        if (!translationMapOptional.isPresent()) {
            return null;

        }
        Map<String, Map<String, TranslationVersionMap>> translationMap = translationMapOptional.get();

        if (!translationMap.containsKey(destLanguage)) {
            return null;
        }

        if (!translationMap.get(destLanguage).containsKey(srcVersion)) {
            return null;
        }

        return translationMap.get(destLanguage).get(srcVersion);

    }

    /**
     * Returns the whole destLang -> srcVersion map for the file's key, or empty when the B-tree
     * holds no entry for it.
     */
    public Optional<Map<String, Map<String, TranslationVersionMap>>> getTranslatedVersionMap(String path, Session session) throws RepositoryException, ApplicationException {
        BTree btree = new BTree(session.getNode("/var/dxml/translationMapV2"));
        
        String key = path;
        if (Environment.isUUID()) {
            key = getUuid(path, session);
        }
        
        String fixedKey = fixKey(key);
        Node btreeNode = btree.getBTreeNodeForKey(fixedKey);
        if (!btreeNode.hasProperty(fixedKey)) {
            return Optional.empty();
        }

        String translationMapString = btreeNode.getProperty(fixedKey).getString();
        return Optional.of(PublishUtils.gson.fromJson(translationMapString, new TypeToken<HashMap<String, HashMap<String, TranslationVersionMap>>>() {
        }.getType()));

    }

    /**
     * True as soon as any version for any language still has a project in inProgProjs; null
     * language entries and null project lists are skipped.
     */
    public Boolean hasInProgressTranslation(String path, Session session) throws RepositoryException, ApplicationException {
        Optional<Map<String, Map<String, TranslationVersionMap>>> translationVersionMaps = getTranslatedVersionMap(path, session);
        
        if (!translationVersionMaps.isPresent()) {
            return false;
        }
        for (Entry<String, Map<String, TranslationVersionMap>> translationVersionMapsEntry : translationVersionMaps.get().entrySet()) {

            if (translationVersionMapsEntry.getValue() == null) {
                continue;
            }

            for (Entry<String, TranslationVersionMap> translationVersionMapEntry : translationVersionMapsEntry.getValue().entrySet()) {
                TranslationVersionMap translationVersionMap = translationVersionMapEntry.getValue();
                if ((translationVersionMap.getInProgProjs() != null) && !translationVersionMap.getInProgProjs().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * For a given DITA file and dest language
     * return latest translated source version (only for INSYNC status)
     */
    public String getLatestTranslatedSourceVersion(String path, String destLanguage, Session session) throws RepositoryException, ApplicationException {

        if (StringUtils.isEmpty(LanguageUtil.getLanguageRoot(path))) {
            return null;
        }

        String key = path;
        if (Environment.isUUID()) {
            key = getUuid(path, session);
        }

        BTree btree = new BTree(session.getNode("/var/dxml/translationMapV2"));
        String fixedKey = fixKey(key);
        Node btreeNode = btree.getBTreeNodeForKey(fixedKey);
        if (!btreeNode.hasProperty(fixedKey)) {
            return null;
        }

        HashMap<String, HashMap<String, TranslationVersionMap>> translationMap = new HashMap<>();
        String translationMapString = btreeNode.getProperty(fixedKey).getString();
        translationMap = PublishUtils.gson.fromJson(translationMapString, new TypeToken<HashMap<String, HashMap<String, TranslationVersionMap>>>() {
        }.getType());

        if (!translationMap.containsKey(destLanguage)) {
            return null;
        }

        HashMap<String, TranslationVersionMap> versionMap = translationMap.get(destLanguage);
        String maxVersion = "0.0";
        for (String version : versionMap.keySet()) {
            //skip out-of-sync versions
            if (!versionMap.get(version).getStatus().equals(TranslationStatus.INSYNC)) {
                continue;
            }
            if (compareVersions(version, maxVersion) > 0) {
                maxVersion = version;
            }
        }

        return maxVersion.equals("0.0") ? null : maxVersion;
    }

    /**
     * Compares two version numbers
     * 
     * @param version1
     * @param version2
     * @return negative integer, zero, or a positive integer as version1 is less than, equal to, or greater than version2 respectively.
     */
    private int compareVersions(String version1, String version2) {

        // Compares segment by segment and treats missing segments as 0. "1.2" and "1.2.0" compare
        // equal, and "1.10" is greater than "1.9".
        int comparisonResult = 0;

        String[] version1Splits = version1.split("\\.");
        String[] version2Splits = version2.split("\\.");

        int maxLengthOfVersionSplits = Math.max(version1Splits.length, version2Splits.length);
        for (int i = 0; i < maxLengthOfVersionSplits; i++) {

            // consider 0 in case of missing splits
            Integer v1 = i < version1Splits.length ? Integer.parseInt(version1Splits[i]) : 0;
            Integer v2 = i < version2Splits.length ? Integer.parseInt(version2Splits[i]) : 0;
            int compare = v1.compareTo(v2);

            if (compare != 0) {
                comparisonResult = compare;
                break;
            }
        }
        return comparisonResult;
    }
    /*
     * Reads the path stored in the given identifier property, resolving it from the UUID when UUID mode is on
     */
    public Optional<String> getPathFromTranslationIdentifier(String path, Session session, String identifierProperty) throws RepositoryException {
        // The result is empty when the buffer has no such property, or when in UUID mode the
        // stored UUID no longer resolves to a path.
        Node translationNode = session.getNode(path).getNode(JcrConstants.JCR_CONTENT);
        if (translationNode.hasProperty(identifierProperty)) {
            String srcPath = translationNode.getProperty(identifierProperty).getString();
            if (Environment.isUUID()) {
                srcPath = UuidUtils.getPathFromUUID(srcPath, session);
                if (StringUtils.isBlank(srcPath)) {
                    return Optional.empty();
                }
            }
            return Optional.of(srcPath);
        }
        return Optional.empty();
    }
    
    /**
     * Saves after every 50 references; with 120 references saves happen at 50 and 100, and the
     * last 20 stay unsaved for the caller. The first failing reference throws and stops the rest.
     */
    public void forceSyncReferencesInBatches (List<TranslationReferenceDto> referenceDtoList, Session session) throws RepositoryException, ApplicationException {
        int i=0;
        for(TranslationReferenceDto referenceDto : referenceDtoList) {
            forceSyncReference(session, referenceDto.getSourcePath(), referenceDto.getDestPath(), referenceDto.getSourceVersion(), referenceDto.getDestLang());
            i++;
            if (i % 50 == 0) {
                session.save();
            }
        }
    }

    /**
     * Marks a destination as in sync with a source version without running a translation. The
     * source and destination must exist, and the destination must be versionable and past its root
     * version; each check throws with its own error code. An existing entry whose status is not
     * OUTOFSYNC is left as is. Otherwise the destination's base version is recorded as INSYNC with
     * no project to release.
     */
    public void forceSyncReference (Session session, String sourcePath, String destinationPath, String sourceVersion, String destLang) throws GuidesException, RepositoryException, ApplicationException {

        VersionManager vm = session.getWorkspace().getVersionManager();

        if (!session.nodeExists(sourcePath)) {
            String msg = new StringBuilder("Source path:").append(sourcePath)
                        .append(" is not present.").toString();
                throw new TranslationForceSyncException(msg,
                        new DxmlDataApiError(DxmlErrorCodes.PATH_NOT_FOUND, msg, Arrays.asList(sourcePath)));
        }
        if (!session.nodeExists(destinationPath)) {
            String msg = new StringBuilder("Destination path:").append(destinationPath)
                        .append(" is not present.").toString();
                throw new TranslationForceSyncException(msg,
                        new DxmlDataApiError(DxmlErrorCodes.PATH_NOT_FOUND_DESTINATION, msg, Arrays.asList(destinationPath)));
        }
        if (!session.getNode(destinationPath).isNodeType("{http://www.jcp.org/jcr/mix/1.0}versionable")) {
            String msg = new StringBuilder("Destination path:").append(destinationPath)
                        .append(" is not versionable.").toString();
                throw new TranslationForceSyncException(msg,
                        new DxmlDataApiError(DxmlErrorCodes.FILE_NOT_VERSIONABLE, msg, Arrays.asList(destinationPath)));
        }
        String destVersion = vm.getBaseVersion(destinationPath).getName();
        if ("jcr:rootVersion".equals(destVersion)) {
            String msg = new StringBuilder("Destination path:").append(destinationPath)
                        .append(" is at root version.").toString();
            throw new TranslationForceSyncException(msg,
                    new DxmlDataApiError(DxmlErrorCodes.INVALID_DATA, msg, Arrays.asList(destinationPath)));
        }

        TranslationVersionMap translationVersionMap = getTranslatedVersionMap(sourcePath, destLang, sourceVersion, session);
        if ((translationVersionMap != null) && (translationVersionMap.getStatus() != null) && (!translationVersionMap.getStatus().equals(TranslationStatus.OUTOFSYNC))) {
            logger.warn("The SourcePath : {} is not OUT OF SYNC. Current translation status is : {}",sourcePath, translationVersionMap.getStatus());
            return;
        }
        setTranslatedVersion(session, sourcePath, sourceVersion, destLang, destVersion, TranslationStatus.INSYNC, null);
    }

    /**
     * Collects every cq:bucket* child of the child-pages node. The node itself is added once when
     * any direct child has translationFileType, so unbucketed pages are covered too.
     */
    public List<Node> getAllBucketNodesContainingChildNodes(Node childPagesNode) throws RepositoryException {
        List<Node> allChildPagesBucketNodes = new ArrayList<Node>();
        NodeIterator bucketIterator = childPagesNode.getNodes("cq:bucket*");
        while (bucketIterator.hasNext()) {
            allChildPagesBucketNodes.add(bucketIterator.nextNode());
        }
        NodeIterator childPagesIterator = childPagesNode.getNodes();
        while (childPagesIterator.hasNext()) {
            Node childNode = childPagesIterator.nextNode();
            if (childNode.hasProperty("translationFileType")) {
                allChildPagesBucketNodes.add(childPagesNode);
                break;
            }
        }
        return allChildPagesBucketNodes;
    }

    /**
     * Climbs from a child page path to its translationjob ancestor and adds it to the set; when no
     * such ancestor exists the climb ends at a blank path and nothing is added.
     */
    public void populateTranslationJobSet(Set<String> translationJobSet, String translationJobPath) {

        while (StringUtils.isNotBlank(translationJobPath) && !org.apache.jackrabbit.oak.commons.PathUtils.getName(translationJobPath).startsWith("translationjob")) {
            translationJobPath = org.apache.jackrabbit.oak.commons.PathUtils.getParentPath(translationJobPath);
        }
        if (StringUtils.isNotBlank(translationJobPath)) {
            translationJobSet.add(translationJobPath);
        }
    }

    /**
     * Reduces the pairs' job keys to their distinct translation jobs before updating their
     * timestamps.
     */
    public void updateTranslationJobSetTimestamp(List<Pair<String, String>> childPagesData, Session dumpSession) throws RepositoryException {

        Set<String> translationJobSet = new HashSet<>();
        for (Pair<String, String> childPageData : childPagesData) {
            populateTranslationJobSet(translationJobSet, childPageData.getKey());
        }

        updateTranslationJobSetTimestamp(translationJobSet, dumpSession);
    }

    /**
     * Stamps each job with the current time in milliseconds and saves once; an empty or null set
     * saves nothing.
     */
    public void updateTranslationJobSetTimestamp(Set<String> translationJobSet, Session dumpSession) throws RepositoryException {
        if (CollectionUtils.isNotEmpty(translationJobSet)) {
            for (String translationJobPath : translationJobSet) {
                Node jobNode = dumpSession.getNode(translationJobPath);
                jobNode.setProperty("dxmlJobUpdatedAt", System.currentTimeMillis());
                logger.debug("Job {} timestamp updated for TranslationCleanupService", translationJobPath);
            }
            dumpSession.save();
        }
    }

    public String getTargetFilePathForTranslation(Node sourceNode, Session session) throws RepositoryException, ApplicationException {
        // Resolves the destination file from the node's guidesDestIdentifier, or throws
        // ApplicationException when it is missing or unresolvable.
        return getPathFromTranslationIdentifier(sourceNode.getPath(), session, "guidesDestIdentifier").orElseThrow(() -> new ApplicationException("Translation destination path not found"));
    }

    public String getSourceFilePathForTranslation(Node sourceNode, Session session) throws RepositoryException, ApplicationException {
        return getPathFromTranslationIdentifier(sourceNode.getPath(), session, "guidesSrcIdentifier").orElseThrow(() -> new ApplicationException("Translation source path not found"));
    }

    /**
     * Placeholders inside the translation output area are deleted. Elsewhere the in-progress flag
     * is cleared, along with the blocked-on property, which must exist or getProperty throws. Any
     * elements child is removed.
     */
    public void cleanUpTranslationPlaceholderNode(Node placeholderNode) throws RepositoryException {
        if (placeholderNode.getPath().startsWith("/content/dam/projects/translation_output")) {
            placeholderNode.remove();
        } else {
            placeholderNode.getNode("jcr:content").setProperty("guidesInProgressTranslation", false);
            placeholderNode.getNode("jcr:content").getProperty("guidesInProgressBlockedOn").remove();
            if (placeholderNode.getNode("jcr:content").hasNode("elements")) {
                placeholderNode.getNode("jcr:content").getNode("elements").remove();
            }
        }
    }

    /**
     * Posts DELETE_TRANSLATION_PAGES to the translation job through an internal request, listing
     * the child pages and setting createLanguageCopy to false. A RequestException is wrapped in
     * ApplicationException, and the response body is only logged.
     */
    public void deleteTranslationJobChildPages(ResourceResolver resolver, String translationJobPath, List<String> childPagePaths) throws ApplicationException {
        Map<String, Object> params = new HashMap<>();
        params.put(":translationJobPath", translationJobPath);
        params.put("_charset_", "UTF-8");
        params.put("createLanguageCopy", false);
        params.put(":operation", "DELETE_TRANSLATION_PAGES");
        params.put("translationpage", childPagePaths.toArray(new String[0]));

        try {
            InternalServerRequestProvider.InternalServerRequest request = internalServerRequestProvider.create()
                    .withResourceResolver(resolver)
                    .withPath(translationJobPath).withParam(params)
                    .withMethod("POST").withCharacterEncoding(Charset.defaultCharset().name())
                    .withAcceptableResponse(HttpServletResponse.SC_OK);
            byte[] responseBody = request.call();
            String responseString = new String(responseBody, StandardCharsets.UTF_8);
            logger.debug("Response for deletion of translation pages for translationJobPath {} : {}", translationJobPath, responseString);
        } catch (InternalServerRequestProvider.RequestException e) {
            throw new ApplicationException("Failed to delete existing translation pages from translationJobPath " + translationJobPath + " : " + e.getMessage(), e);
        }
    }

    /**
     * In the Sling job API getNumberOfRetries is the allowed retry count and getRetryCount the
     * retries so far, so equality means this attempt is the last one.
     */
    public boolean isLastRetryForJob (Job job) {
        if (job.getNumberOfRetries() == job.getRetryCount()) {
            return true;
        }
        return false;
    }

    protected void bindTransConfig(TranslationConfig transConfig) {
        this.transConfig = transConfig;
    }

    /**
     * Each unbind clears its field only when the departing service is the one currently bound, so
     * a late unbind of a replaced service does not null out its successor.
     */
    protected void unbindTransConfig(TranslationConfig config) {
        if (this.transConfig == config) {
            this.transConfig = null;
        }
    }

    protected void bindPageManagerFactory(PageManagerFactory pageManagerFactory) {
        this.pageManagerFactory = pageManagerFactory;
    }

    protected void unbindPageManagerFactory(PageManagerFactory factory) {
        if (this.pageManagerFactory == factory) {
            this.pageManagerFactory = null;
        }
    }

    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }

    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory factory) {
        if (this.resolverFactory == factory) {
            this.resolverFactory = null;
        }
    }

    protected void bindWfService(WorkflowService wfService) {
        this.wfService = wfService;
    }

    protected void unbindWfService(WorkflowService service) {
        if (this.wfService == service) {
            this.wfService = null;
        }
    }

    protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
        this.cfgMgr = cfgMgr;
    }

    protected void unbindCfgMgr(ConfigManagerUtil util) {
        if (this.cfgMgr == util) {
            this.cfgMgr = null;
        }
    }

    protected void bindSessionUtils(SessionUtils sessionUtils) {
        this.sessionUtils = sessionUtils;
    }

    protected void unbindSessionUtils(SessionUtils utils) {
        if (this.sessionUtils == utils) {
            this.sessionUtils = null;
        }
    }

    protected void bindReProcessAssetHandler(ReProcessAssetHandler reProcessAssetHandler) {
        this.reProcessAssetHandler = reProcessAssetHandler;
    }

    protected void unbindReProcessAssetHandler(ReProcessAssetHandler handler) {
        if (this.reProcessAssetHandler == handler) {
            this.reProcessAssetHandler = null;
        }
    }

    protected void bindMimeTypeService(MimeTypeService mimeTypeService) {
        this.mimeTypeService = mimeTypeService;
    }

    protected void unbindMimeTypeService(MimeTypeService service) {
        if (this.mimeTypeService == service) {
            this.mimeTypeService = null;
        }
    }

    protected void bindPpFilter(PathFilteredPostProcess ppFilter) {
        this.ppFilter = ppFilter;
    }

    protected void unbindPpFilter(PathFilteredPostProcess process) {
        if (this.ppFilter == process) {
            this.ppFilter = null;
        }
    }

    protected void bindDynamicBaselineUtils(DynamicBaselineUtils dynamicBaselineUtils) {
        this.dynamicBaselineUtils = dynamicBaselineUtils;
    }

    protected void unbindDynamicBaselineUtils(DynamicBaselineUtils utils) {
        if (this.dynamicBaselineUtils == utils) {
            this.dynamicBaselineUtils = null;
        }
    }

    protected void bindBaselineAsyncJobStatusService(BaselineAsyncJobStatusService baselineAsyncJobStatusService) {
        this.baselineAsyncJobStatusService = baselineAsyncJobStatusService;
    }

    protected void unbindBaselineAsyncJobStatusService(BaselineAsyncJobStatusService service) {
        if (this.baselineAsyncJobStatusService == service) {
            this.baselineAsyncJobStatusService = null;
        }
    }

    protected void bindTranslationXLIFFConversionService(TranslationXLIFFConversionService translationXLIFFConversionService) {
        this.translationXLIFFConversionService = translationXLIFFConversionService;
    }

    protected void unbindTranslationXLIFFConversionService(TranslationXLIFFConversionService service) {
        if (this.translationXLIFFConversionService == service) {
            this.translationXLIFFConversionService = null;
        }
    }

    protected void bindBaselineObjectService(BaselineObjectService baselineObjectService) {
        this.baselineObjectService = baselineObjectService;
    }

    protected void unbindBaselineObjectService(BaselineObjectService service) {
        if (this.baselineObjectService == service) {
            this.baselineObjectService = null;
        }
    }

    protected void bindSlingJobManager(JobManager slingJobManager) {
        this.slingJobManager = slingJobManager;
    }

    protected void unbindSlingJobManager(JobManager manager) {
        if (this.slingJobManager == manager) {
            this.slingJobManager = null;
        }
    }

    protected void bindInternalServerRequestProvider(InternalServerRequestProvider internalServerRequestProvider) {
        this.internalServerRequestProvider = internalServerRequestProvider;
    }

    protected void unbindInternalServerRequestProvider(InternalServerRequestProvider provider) {
        if (this.internalServerRequestProvider == provider) {
            this.internalServerRequestProvider = null;
        }
    }
}
