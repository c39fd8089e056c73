/*
 * Runs post-processing for one repository asset after a resource event, as a Runnable configured
 * by a Command that supplies the payload path, the operation, the user id and options. run opens a
 * service-user resolver and picks a user resolver. init then derives the asset path, both sessions
 * and the content stream, and filter waits for uploaded content on ADDED events. After that, run
 * takes one of three routes: a versioning route for assets whose UUID is already in sync, a
 * duplicate-UUID route that merges the data into the existing asset, or the full
 * chain-of-responsibility pipeline. The versioning and pipeline routes both finish by recording
 * links for new versions and updating parent maps. Per-run state lives in instance fields set by
 * init, and deinit releases the binary and stream whatever route was taken.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableUserResolver;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.SessionUtils;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.importutil.ImportServletUtils;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.servlets.ImportServlet;
import com.adobe.fmdita.uuid.COR;
import com.adobe.fmdita.uuid.CORAddUniqueId;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.fmdita.uuid.CORUpdateTitle;
import com.adobe.fmdita.uuid.DitaLink;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.VersionDitaLink;
import com.adobe.fmdita.uuid.VersionDitaLinks;
import com.adobe.fmdita.uuid.concrete.CORAddOutputPresets;
import com.adobe.fmdita.uuid.concrete.CORChain;
import com.adobe.fmdita.uuid.concrete.CORDcFormatUpdator;
import com.adobe.fmdita.uuid.concrete.CORDitaMetadata;
import com.adobe.fmdita.uuid.concrete.CORDocIdModifier;
import com.adobe.fmdita.uuid.concrete.CORDocstate;
import com.adobe.fmdita.uuid.concrete.CORParsing;
import com.adobe.fmdita.uuid.concrete.CORReferenceCache;
import com.adobe.fmdita.uuid.concrete.CORSave;
import com.adobe.fmdita.uuid.concrete.CORSerialization;
import com.adobe.fmdita.uuid.concrete.CORSerializeSearch;
import com.adobe.fmdita.uuid.concrete.CORSmartSuggestions;
import com.adobe.fmdita.uuid.concrete.CORUuidGeneration;
import com.adobe.fmdita.uuid.concrete.CORVersionCreation;
import com.adobe.fmdita.uuid.concrete.CorPeerLinkUpdater;
import com.adobe.fmdita.uuid.concrete.DOMQueryTraverser;
import com.adobe.fmdita.uuid.concrete.DOMReferenceCollector;
import com.adobe.fmdita.uuid.concrete.DefaultConverter;
import com.adobe.fmdita.uuid.concrete.JcrInputStreamReader;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ParentMapsPostProcessService;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.UUIDExistsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.jcr.version.VersionManager;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class PostProcess implements Runnable {

    public static final String POSTPROCESSEDAT = "fmPostProcessedAt";
    public static final String PP_COMPLETE_EVENT = "com/adobe/fmdita/postprocess/complete";

    /**
     * One ProfileCache per thread, created lazily by getProfileCache; nothing in this class
     * removes it, so it stays with the thread.
     */
    private static final ThreadLocal<ProfileCache> cache = new ThreadLocal<>();

    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final Logger fileMoveLogger = LoggerFactory.getLogger("com.adobe.fmdita.uuid.filemove");

    /**
     * Checked first in run; while false, every instance returns at once without opening a
     * resolver. It is volatile so a change made from another thread is seen by worker threads.
     */
    public static volatile boolean overrideProcessing = true;

    public Command command;
    private String payload;
    private String assetPath;
    private PostProcessUtils postProcessUtils;
    private Binary bin;
    private String currentLastModified;
    private InputStream stream;
    private ResourceResolver resolver;
    /**
     * Set by validateAndSetUserResolver to either the command user's own resolver or the
     * service-user resolver; init adapts it to userSession, so it must be set before init runs.
     */
    ResourceResolver userResolver;
    private Session userSession;
    private Session session;
    private String operation;
    private PostProcessPOJO pojo;
    private boolean isXml;
    private ParentMapsPostProcessService parentMapsPostProcessService;
    /**
     * Collects messages from failures caught in run and filter; processing continues or ends
     * without throwing.
     */
    private String errors = "";
    private boolean finished = false;

    public PostProcess(Command command) {
        this.command = command;
    }

    /**
     * @return the profile cache of the current thread
     */
    public static ProfileCache getProfileCache() {
        // Lazy creation: the first call on a thread stores a new cache, and later calls on that
        // thread return the same instance.
        ProfileCache pc = PostProcess.cache.get();
        if (pc == null) {
            pc = new ProfileCache();
            PostProcess.cache.set(pc);
        }
        return pc;
    }

    @Override
    @SneakyThrows
    public void run() {
        if (!overrideProcessing) {
            return;
        }
        String originalPath = "";
        // The try-with-resources closes the resolvers when run ends; a LoginException or
        // RepositoryException from opening them is caught by the outer catch and only logged.
        try (ClosableUserResolver loggedInResolver = new ClosableUserResolver(command.getResourceResolverFactory(), "fmdita-serviceuser",command.userid)) {
            try {
                resolver = loggedInResolver.getResolver();
                // The order matters: init adapts userResolver into userSession, so the user
                // resolver has to be chosen first.
                validateAndSetUserResolver(loggedInResolver);
                init();
                // filter returns false only for an ADDED event whose content stream is still empty
                // after its retries; in that case nothing is processed and only deinit runs.
                if (filter()) {
                    postProcessUtils.setLastModifiedByOnNode(session,assetPath,true);
                    if(session.nodeExists(assetPath)){
                        Node assetNode = session.getNode(assetPath);
                        // The versioning route is taken only when the asset has jcr:content,
                        // already carries a UUID, passes the after-create sync check and has no
                        // fmErrors property. It creates versions and then returns, skipping the
                        // duplicate check and the full pipeline.
                        if(assetNode.hasNode("jcr:content") && UuidUtils.getUUIDFromNode(assetNode)!=null && UuidUtils.checkIfPostProcessAfterCreateInSync(assetNode) && !assetNode.getNode("jcr:content").hasProperty("fmErrors")) {
                            // createVersion runs the full pipeline only when the new file still
                            // needs a version and its base version is the root version.
                            createVersion();
                            updateDcFormat(assetPath,session,resolver);
                            // Rewrites the original rendition with its own content so that a
                            // version exists for files added or changed by upload.
                            updateStreamForWebdav();
                            createVersionOfOverwrittenFile();
                        processNewVersions(assetPath,session);
                        parentMapsPostProcessService.updateParentMapsFromBtreeBuffer(assetPath,session);
                        if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath)) && command.isParentMapsProcessingEnabled()){
                            parentMapsPostProcessService.processParentMaps(assetPath, session);
                        }
                        // Returning inside the try still runs the finally block, so deinit is
                        // called.
                        return;
                        }
                    }
                    try {
                        Node postProcessingNode = session.getNode(assetPath);
                        final String uuid = getUuidFromPropertyOrName(postProcessingNode, session, assetPath);
                        // isValidForCreation throws UUIDExistsException when the asset's UUID is
                        // already used at another path, which sends control to the merge handling
                        // below.
                        ImportServlet.isValidForCreation(assetPath, uuid, session);
                    } catch(UUIDExistsException uee) {
                        fileMoveLogger.info("UUID {} exists at {} (Asset {})", uee.uuid, uee.otherpath, assetPath);

                        Node newFile = session.getNode(assetPath);

                        // The new file's bytes are copied into memory before the node is deleted,
                        // because after the delete they can no longer be read from the repository.
                        ByteArrayOutputStream assetBuffer = new ByteArrayOutputStream(4096);
                        IOUtils.copy(NodeUtils.getJcrData(newFile), assetBuffer);

                        // Removes the new node so its UUID no longer clashes; the retry handles
                        // nodes whose state changed concurrently.
                        deleteWithRetry(session.getNode(assetPath));

                        ByteArrayInputStream additionalStream = new ByteArrayInputStream(assetBuffer.toByteArray());
                        ResourceFactory rFactory = ResourceFactory.getInstance(userSession);

                        // With moveOldOnDuplicateUuid the existing asset is moved to the new path
                        // and given the new bytes. Otherwise the new bytes are written over the
                        // existing asset at its old path. In both cases a single node keeps the
                        // UUID.
                        if(command.moveOldOnDuplicateUuid) {
                            // Move the old file to the path of the new file, then overwrite it with the new data
                            session.getWorkspace().move(uee.otherpath, assetPath);
                            ImportServlet.overwrite(assetPath, additionalStream, rFactory, userSession);
                            fileMoveLogger.info("Moved {} to {}", uee.otherpath, assetPath);
                        } else {
                            ImportServlet.overwrite(uee.otherpath, additionalStream, rFactory, userSession);
                            fileMoveLogger.info("Moved {} to {}", uee.path, uee.otherpath);
                        }
                        // This return ends the duplicate case without running the pipeline or
                        // version processing for the deleted path.
                        return;
                    }
                    // Full pipeline for assets that were not yet in sync; version links and parent
                    // maps are refreshed only after it finishes.
                    runCORChain(assetPath,session,resolver, userResolver,userSession);
                    processNewVersions(assetPath, session);
                    parentMapsPostProcessService.updateParentMapsFromBtreeBuffer(assetPath, session);
                    if(XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath)) && command.isParentMapsProcessingEnabled()){
                        parentMapsPostProcessService.processParentMaps(assetPath, session);
                    }
                }
            } catch (Exception ex) {
                // Any failure here is logged and recorded in errors rather than thrown; finally
                // still calls deinit.
                errors += "Post processing fatal error due to: " + ex.getMessage();
                log.error("Post processing fatal error on {} due to {}", assetPath, ex);
                return;
            } finally {
                deinit(originalPath);
            }
        } catch (LoginException | RepositoryException e2) {
            log.error("Post processing login error",e2);
        }
    }

    /**
     * Validates the user resolver and sets it to the instance variable {@link PostProcess#userResolver}. If the user
     * is neither a global admin nor an author, or validation fails, the service user resolver is used instead.
     * 
     * @param loggedInResolver
     */
    void validateAndSetUserResolver(ClosableUserResolver loggedInResolver) {
        ResourceResolver serviceUserResolver = null;
        try {
            // Taken first so that the catch below can fall back to it.
            serviceUserResolver = loggedInResolver.getResolver();
            // If resolver present use it or use serviceuserresolver
            userResolver = loggedInResolver.getUserResolver().orElse(serviceUserResolver);
            // If user is different than service user
            if (userResolver != serviceUserResolver) {
                // Check if user is admin or author
                final UserManager userManager = serviceUserResolver.adaptTo(UserManager.class);
                // Membership is checked through the service user's UserManager, not through the
                // user's own resolver.
                final boolean isGlobalAdmin = isGlobalAdmin(userManager);
                final boolean isAuthor = isAuthor(userManager);
                // if neither admin nor author
                if (!isGlobalAdmin && !isAuthor) {
                    // Set resolver to service user
                    log.warn("User {} is not an author or global admin so falling back to service-user resolver for POST-PROCESSING", command.userid);
                    // Users who are neither admins nor authors lose their own resolver, so later
                    // writes run with service-user rights.
                    userResolver = serviceUserResolver;
                }
            }
        } catch (Exception ex) {
            // In case of any exception fallback to serviceusersolver
            log.error("Error while validating and setting user resolver", ex);
            // Any failure during the checks falls back to the service-user resolver.
            userResolver = serviceUserResolver;
        }
    }

    /**
     * Checks if the command's user belongs to the authors group
     * 
     * @param userManager
     * @return boolean true if the user id is present in the authors group
     */
    boolean isAuthor(UserManager userManager) {
        // Uses the fixed group id "authors".
        return ACLUtils.isGroupMember(command.userid, "authors", userManager);
    }

    /**
     * Checks if the command's user is a global administrator
     * 
     * @param userManager
     * @return true if the user is an administrator
     * @throws RepositoryException
     */
    boolean isGlobalAdmin(UserManager userManager) throws RepositoryException {
        // Looks up the command's user by id and passes that authorizable to the admin check.
        return ACLUtils.isAdmin(userManager.getAuthorizable(command.userid), userManager);
    }

    /**
     * @throws Exception
     */
    public void updateStreamForWebdav() throws Exception {
        //create version for webdav file creation
        if (((operation.equals("org/apache/sling/api/resource/Resource/ADDED")) || (operation.equals("org/apache/sling/api/resource/Resource/CHANGED")))
                && !ImportServletUtils.getInstance().fileVersionAlreadyCreated(assetPath, userSession, userResolver) && command.createInitialVersion) {
            log.debug("overwrite file asset which is uploaded");
            ResourceFactory rFactory = ResourceFactory.getInstance(userSession);
            // Overwrites the asset with the stream read fresh from its original rendition,
            // applying the command's default overwrite option and initial-version flag.
            ImportServlet.overwrite(assetPath, getStream(), rFactory, userSession, userResolver, command.getDefaultOverwriteFileOption(), command.getCreateInitialVersion());

        }
    }

    private void createVersion() throws Exception {

        // A removed asset has no node left to version.
        if (operation.equals("org/apache/sling/api/resource/Resource/REMOVED")) {
            return;
        }

        // Both checks must hold: the file still needs a version and its base version is the root
        // version. The chain then handles version creation along with the rest of the pipeline.
        if ((ImportServletUtils.getInstance().isVersionToBeCreatedForNewFile(assetPath, resolver.adaptTo(Session.class)))
                && ImportServletUtils.getInstance().IsBaseVersionJcrRootVersion(assetPath, session, resolver)) {

            runCORChain(assetPath, session, resolver, userResolver, userSession);
        }
    }

    /**
     * Returns true only when the event is ADDED or CHANGED, a new version is needed and initial
     * versions are enabled; the first failing check returns false.
     */
    private boolean shouldCreateOverwriteVersion() {
        if (!(operation.equals("org/apache/sling/api/resource/Resource/ADDED")) && !(operation.equals("org/apache/sling/api/resource/Resource/CHANGED"))) {
            return false;
        }
        if (!ImportServletUtils.getInstance().haveToCreateNewVersion(assetPath, session, resolver)) {
            return false;
        }
        if (!command.createInitialVersion) {
            return false;
        }
        return true;
    }

    /**
     * This method creates a version for the overwritten file, to overwrite the old file data is stored. This file
     * contains the old data.
     * 
     * @throws Exception
     */
    public void createVersionOfOverwrittenFile() throws Exception {
        if (shouldCreateOverwriteVersion()) {
            log.debug("overwrite file asset which is uploaded");
            ResourceFactory rFactory = ResourceFactory.getInstance(userSession);

            // Creates the revision through the user resolver and user session, so it is recorded
            // for the command's user rather than the service user.
            ImportServletUtils.getInstance().createRevision(assetPath, null, null, userResolver, null, userSession, "");
        }
    }

    private InputStream getStream() throws RepositoryException, IOException {
        Node node = session.getNode(assetPath);
        String jcrContentPath = "/jcr:content/renditions/original/jcr:content";
        // substring(1) drops the leading slash, turning the path into one relative to the asset
        // node, "jcr:content/renditions/original/jcr:content".
        Binary bin = node.getNode(jcrContentPath.substring(1)).getProperty("jcr:data").getBinary();
        long binaryAvailable = bin.getSize();
        return bin.getStream();
    }

    /**
     * Obtain UUID from @param node if not found look up by @param assetPath within @param session.
     * 
     * @param node
     * @param session
     * @param assetPath
     * @return valid uuid
     * @throws Exception
     */
    private String getUuidFromPropertyOrName(Node node, Session session, String assetPath) throws Exception {

        log.debug("Trying to fetch uuid from node");
        // The UUID stored on the node is preferred; the lookup by path is used only when the node
        // yields none.
        String nodeUuid = UuidUtils.getUUIDFromNode(node);
        if (nodeUuid == null) {
            log.debug("UUID could not be retrieved from the node trying path");
            nodeUuid = UuidUtils.getUUID(assetPath, session);
        }

        log.info("UUID checking for an existing uuid {}", nodeUuid);

        return nodeUuid;
    }

    /**
     * Builds, for each version of a DITA asset that is not yet cached, the list of links found in
     * that version's frozen content, and stores the lists in the version reference cache keyed by
     * the asset's UUID.
     */
    private void processNewVersions(String assetPath, Session session) throws RepositoryException, ApplicationException, IOException {
        VersionReferenceCache versionRefCache = new VersionReferenceCache(session);
        ReferenceFactory refFactory = ReferenceFactory.getInstance();
        ResourceFactory resFactory = ResourceFactory.getInstance(session);

        UuidConverter uuidConverter = UuidConverter.getinstance(session);
        // The path reference is turned into a UUID reference by the converter; null means the path
        // has no UUID, and nothing is recorded.
        com.adobe.fmdita.uuid.Reference uuidRef = refFactory.getReference(null, assetPath).accept(uuidConverter);
        PathReference pathRef = new PathReference(null, assetPath);

        if (uuidRef == null) {
            log.warn("Skipping version processing. Unable to get UUID for path {}", assetPath);
            return;
        }

        Node node = session.getNode(assetPath);
        // Only nodes that have been versioned carry jcr:baseVersion, so unversioned files end
        // here.
        if (!node.hasProperty("jcr:baseVersion")) {
            // If a file has never been versioned it won't have a base version.
            return;
        }

        VersionDitaLinks versionRefs = versionRefCache.getReferences(uuidRef);
        Set<String> versionSet = versionRefs.map.keySet();

        VersionManager versionManager = session.getWorkspace().getVersionManager();
        VersionHistory versionHistory = versionManager.getVersionHistory(assetPath);
        // Versions are skipped when they are already cached, when they are the root version, or
        // when the asset is not a DITA file. The extension check gives the same answer for every
        // version of this asset.
        VersionIterator iter = versionHistory.getAllVersions();

        boolean hasNewVersion = false;
        while (iter.hasNext()) {
            Version version = iter.nextVersion();
            String versionName = version.getName();
            if (versionSet.contains(versionName))
                continue;
            if (versionName.equals("jcr:rootVersion"))
                continue;
            if (!XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath)))
                continue;

            try {
                JcrResource resource;
                Document doc;

                resource = pathRef.accept(resFactory);
                // Reads the frozen node stored in the version rather than the current content, so
                // the links match that version.
                resource.setReader(new JcrInputStreamReader(version.getFrozenNode()));
                resource.getDdc_reader().setConverter(new DefaultConverter());
                doc = resource.readResourceAsDoc();

                DOMReferenceCollector collector = new DOMReferenceCollector();
                // Collects elements with href, conref, keyref or conkeyref, plus object elements
                // that have a data attribute.
                String query = "//*[@href or @conref or @keyref or @conkeyref]|//*[@data and contains(@class,'topic/object')]";
                new DOMQueryTraverser(query).traverse(doc, node.getPath(), collector);
                List<DitaLink> links = collector.getRefs();
                // Set only after parsing and collecting succeed, so a version that fails only logs
                // a warning and triggers no save.
                hasNewVersion = true;

                VersionDitaLink versionRef = new VersionDitaLink();
                versionRef.forwardRefs = links;
                versionRef.id = version.getIdentifier();
                // Entries are keyed by version name, so a later run finds them in versionSet and
                // skips them.
                versionRefs.map.put(versionName, versionRef);
            } catch (Exception e) {
                log.warn("Error: Skipping version processing for path {} version {}", assetPath, version.getName(), e);
            }
        }

        // The cache is written and the session saved only when at least one version was added.
        if (hasNewVersion) {
            versionRefCache.setReferences(uuidRef, versionRefs);
            session.save();
        }
    }

    /**
     * Picks a chain by file type. DITA files get the full pipeline from parsing through
     * serialization, search data, versioning and suggestions. Velocity files get title and
     * unique-id steps and may use the file name as title. Other files only save, record doc state
     * and create a version. Every chain starts with UUID generation, and the save steps between
     * stages persist intermediate results.
     */
    void runCORChain(String payload, Session session, ResourceResolver resResolver, ResourceResolver userResolver, Session userSession) throws Exception {
        COR<CORPostProcessPOJO> ppChainLink = new CORUuidGeneration();
        boolean isAllowFileTitle = false;
        if (XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(payload))) {
            ppChainLink.setNextCOR(new CORSave()).setNextCOR(new CORDocstate()).setNextCOR(new CORParsing()).setNextCOR(new CORDocIdModifier())
                    .setNextCOR(new CorPeerLinkUpdater()).setNextCOR(new CORDitaMetadata()).setNextCOR(new CORReferenceCache()).setNextCOR(new CORSerialization())
                    .setNextCOR(new CORAddOutputPresets()).setNextCOR(new CORSerializeSearch()).setNextCOR(new CORDcFormatUpdator()).setNextCOR(new CORVersionCreation())
                    .setNextCOR(new CORSave()).setNextCOR(new CORSmartSuggestions());
        } else if (FileUtils.isVelocityFile(payload)) {
            ppChainLink.setNextCOR(new CORSave()).setNextCOR(new CORDocstate()).setNextCOR(new CORUpdateTitle()).setNextCOR(new CORAddUniqueId())
                    .setNextCOR(new CORSave());
            isAllowFileTitle = true;
        } else {
            ppChainLink.setNextCOR(new CORSave()).setNextCOR(new CORDocstate()).setNextCOR(new CORSave()) // Save the
                                                                                                          // current status
                    .setNextCOR(new CORVersionCreation()).setNextCOR(new CORSave());
        }

        // The context carries the payload path, service session and resolver, and the command's
        // user id; the user resolver and session are attached next for steps that act as the user.
        CORPostProcessPOJO ppContext = new CORPostProcessPOJO(0, payload, null, session, resResolver, null, command.userid);
        ppContext = ppContext.setUserResolver(userResolver).setUserSession(userSession);
        ppContext.setAllowFileNameAsTitle(isAllowFileTitle);
        CORChain chain = new CORChain(ppContext, ppChainLink);
        chain.execute();

    }

    /**
     * Tries the remove and save up to five times. After each InvalidItemStateException it sleeps
     * 2000 ms and discards pending changes with refresh(false) so the next try sees current state.
     * After the fifth failure it sleeps once more, for about 10 s of waiting in total, and
     * rethrows. Other exceptions propagate at once.
     */
    public void deleteWithRetry(Node node) throws RepositoryException, InterruptedException {
        int retries = 5;
        long sleepTime = 2000l;
        while(retries > 0) {
            try {
                node.remove();
                session.save();
                return;
            } catch(InvalidItemStateException iise) {
                Thread.sleep(sleepTime);
                session.refresh(false);
                retries--;
                if(retries <= 0) {
                    throw iise;
                }
            }
        }
    }

    private void updateStream() throws RepositoryException {
        bin = userSession.getNode(payload).getProperty("jcr:data").getBinary();
        // Stored in the form "lastModified|assetPath", joining the content's jcr:lastModified
        // string and the asset path.
        currentLastModified = userSession.getNode(payload).getProperty("jcr:lastModified").getString() + "|" + assetPath;
        // Both reads go through userSession, and this stream is what filter checks for emptiness.
        stream = bin.getStream();

    }

    public void init() throws Exception {

        payload = command.getPayload();
        // Strips the rendition suffix, so "/x/a.dita/jcr:content/renditions/original/jcr:content"
        // becomes "/x/a.dita".
        assetPath = payload.replace("/jcr:content/renditions/original/jcr:content", "");
        log.info("[POSTPROCESSING] Starting thread for path {}, thread id : {}", assetPath, Thread.currentThread().getId());
        operation = command.getOperation();

        session = resolver.adaptTo(Session.class);
        userSession = userResolver.adaptTo(Session.class);

        isXml = XmlGlobals.DITA_FILE_EXTENSIONS.contains(FilenameUtils.getExtension(assetPath));

        // Removed assets have no content to read, so for REMOVED events bin and stream stay null.
        if (!operation.equals("org/apache/sling/api/resource/Resource/REMOVED")) {
            updateStream();
        }

        pojo = null;
        parentMapsPostProcessService = ParentMapsPostProcessService.getInstance();
        boolean sessionSaveFlag = false;
        postProcessUtils = OSGIServiceUtil.getService(PostProcess.class, PostProcessUtils.class);

        SessionUtils sessionUtils = OSGIServiceUtil.getService(PostProcess.class, SessionUtils.class);

        // Both sessions are configured the same way, so saves made through either one are handled
        // as workflow-process saves.
        sessionUtils.updateSessionToSaveAsWorkflowProcess(this.session);
        sessionUtils.updateSessionToSaveAsWorkflowProcess(this.userSession);
        if (sessionSaveFlag) {
            session.save();
            if (userSession.hasPendingChanges()) {
                userSession.save();
            }
        }
    }

    /**
     * Non-ADDED events always pass. For ADDED, it rechecks an empty stream up to five times, 2000
     * ms apart, refreshing both sessions and re-reading the binary each time. An exception is
     * logged and still lets processing go on.
     */
    private boolean filter() {
        try {
            if (!operation.equals("org/apache/sling/api/resource/Resource/ADDED")) {
                return true;
            }
            // Wait for the uploaded content to become available
            long sleepTime = 2000l;
            int retries = 5;
            while (checkIfEmpty(stream) && retries > 0) {
                Thread.sleep(sleepTime);
                session.refresh(false);
                userSession.refresh(false);
                updateStream();
                retries--;
            }
            if (checkIfEmpty(stream)) {
                log.error("Returning false for {} due to inputstream still being empty", payload);
                return false;
            }
            return true;
        } catch (Exception e) {
            errors += "Filter failed due to: " + e.getMessage();
            log.warn(e.getMessage());
        }
        return true;
    }

    /**
     * An empty originalPath makes the log use assetPath. It disposes the binary and closes the
     * stream when they were opened, and a failing close is only logged.
     */
    public void deinit(String originalPath) {
        log.info("[POSTPROCESSING] Stopping thread for path {}, thread id : {}", originalPath.isEmpty() ? assetPath : originalPath, Thread.currentThread().getId());
        if (bin != null) {
            bin.dispose();
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            log.warn("Exception : {}", e.getMessage());
        }

    }

    @Override
    public String toString() {

        return "Path : " + payload + " Command : " + command.getOperation();

    }

    /**
     * Reads one byte to test for content; -1 means empty. Otherwise the byte is pushed back and
     * the stream field is replaced by the pushback wrapper, so later readers still get the whole
     * content.
     */
    private boolean checkIfEmpty(InputStream inputStream) throws IOException {
        PushbackInputStream pushbackInputStream = new PushbackInputStream(inputStream);
        int b = pushbackInputStream.read();
        if (b == -1) {
            return true;
        } else {
            pushbackInputStream.unread(b); // We have some data. Push it back so later readers can use it.
            stream = pushbackInputStream; // Update stream to refer to the pushback stream.
            return false;
        }
    }

    /**
     * Runs a chain of only CORDcFormatUpdator; unlike runCORChain, the context is built without
     * the command's user id.
     */
    private void updateDcFormat(String assetPath, Session session, ResourceResolver resolver) throws Exception {
        COR<CORPostProcessPOJO> start = new CORDcFormatUpdator();
        CORPostProcessPOJO ppContext = new CORPostProcessPOJO(0,assetPath,null,session,resolver,null);
        ppContext = ppContext.setUserResolver(userResolver).setUserSession(userSession);
        CORChain chain = new CORChain(ppContext,start);
        chain.execute();
    }
}
