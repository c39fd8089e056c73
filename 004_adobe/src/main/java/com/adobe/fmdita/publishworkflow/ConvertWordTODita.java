/*
 * Runs as a workflow step that turns a .docx file stored in the repository into DITA topics and a
 * map under a target folder, then uploads the embedded media beside them. execute drives the whole
 * path. It takes the source folder, target folder, style map, revision flag and properties to copy
 * either from the workflow metadata or from the shared word conversion config. It copies the
 * document, its zip form, the style map and the XSL tree into a fresh temporary directory, then
 * runs the docx2dita stylesheet on word/document.xml. It rewrites the lists and table spans in the
 * generated .dita files with DOM and XPath helpers, in a fixed order, before uploading. The
 * per-run lists filled by getPaths and the props2Propagate array are instance state read by
 * execute and its helpers. A static lock covers the run from choosing a free target folder name to
 * its end, and status and logs go to a conversion history node.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.conversionutils.ConversionUtils;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.output.Defaults;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * WorkFlow Process for converting Word to DITA.
 */
@Component
@Service
@Properties({@Property(name = "service.description", value = "Word to Dita"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Word to Dita")})
public class ConvertWordTODita implements WorkflowProcess {
    
    // Static, so every instance shares it. It is taken just before the target folder name is
    // chosen and released only in the outermost finally of execute. Until then, a second
    // conversion cannot pick the same unused folder name before the first one has written into it.
    private static final ReentrantLock lock = new ReentrantLock();
    // Property name on the history node that moves from Active to Success or Failed.
    public static final String STATUS = "status";
    // Key of the optional per-source-folder list in the word config, and also the name of the
    // workflow metadata entry.
    public static final String PROPS_2_PROPAGATE = "props2Propagate";
    // Attribute names the stylesheet leaves on generated paragraphs and table entries. The list
    // and table helpers read them and then remove them before the files are written back.
    public static final String NUM_ID = "numId";
    public static final String NUM_FORMAT = "numFormat";
    public static final String START_COL_NUM = "startColNum";
    public static final String END_COL_NUM = "endColNum";
    
    protected final Logger log = LoggerFactory.getLogger(ConvertWordTODita.class);
    
    private static final String FILE_SEPARATOR = "/";
    
    // These five lists are index-aligned: entry i of each belongs to the i-th configured source
    // folder. execute clears them, and getPaths then replaces them with the config lists.
    List<String> inputDirs = new ArrayList<>();
    List<String> outputDirs = new ArrayList<>();
    List<String> createRevs = new ArrayList<>();
    List<String> s2tMaps = new ArrayList<>();
    List<String> props2Maps = new ArrayList<>();
    // Comma-separated names from metadata or config, split once per run. setDocumentProperties
    // copies these properties from the source asset to the generated map.
    String[] props2Propagate;
    // Appended to an asset path to reach its metadata node.
    private static final String JCR_METADATA_NODE = "/jcr:content/metadata";
    
    @Reference
    protected SlingRepository repository;
    @Reference
    private ResourceResolverFactory resolverFactory;
    @Reference
    private DxmlUtilityService dxmlUtilityService;
    @Reference
    protected PublishThreadManager publishThreadManager;
    @Reference
    AssetMgrFacadeFactory assetManagerFactory;
    
    /**
     * Invoked by the workflow to perform the workflow process step.
     *
     * @param item         {@link WorkItem}
     * @param wfSession    {@link WorkflowSession}
     * @param args         {@link MetaDataMap}
     * @throws WorkflowException
     */
    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        // Each run gets a random correlation id in the logging context, so its log lines can be
        // grouped. It is removed in the outer finally.
        final String uuid = UUID.randomUUID().toString();
        MDC.put("x-dxml-correlation-id", uuid);
        WorkflowData workflowData = item.getWorkflowData();
        MetaDataMap metaDataMap = workflowData.getMetaDataMap();
        String repoFilePath = workflowData.getPayload().toString();
        // Keeps only the last path segment, so "/in/sub/manual.docx" yields "manual.docx". A
        // payload without a slash is used whole.
        String fileName = repoFilePath.substring(repoFilePath.lastIndexOf(FILE_SEPARATOR)+1);
        String diskUniqueDirectory = null;
        log.info("Received request to convert {} to dita", repoFilePath);
        // clean the old values
        inputDirs = new ArrayList<>();
        outputDirs = new ArrayList<>();
        createRevs = new ArrayList<>();
        s2tMaps = new ArrayList<>();
        props2Maps = new ArrayList<>();

        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss:SSS");
        // Path of the history node that receives the status, output path and logs. It comes only
        // from workflow metadata.
        String historyNodePath = metaDataMap.get("ConversionOutputHistory", String.class);
        StringBuffer logBuffer = new StringBuffer();
        StringBuffer validationBuffer = new StringBuffer();
        // Collects the messages and errors the stylesheet reports. They are appended to the saved
        // logs in the finally block.
        TransformationLogListener w2dTransformList = new TransformationLogListener();
        // Both the JCR session and the resource resolver belong to the same service user and are
        // closed by try-with-resources, after the finally that writes the logs.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
            try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
                    Session session = loggedInState.getSession();
                    try {
                        ResourceResolver resourceResolver = loggedInResolver.getResolver();
                        // Marked Active before any work, so a run that stops early still leaves a
                        // status behind.
                        ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Active", logBuffer);
                        Date resultdate = new Date(System.currentTimeMillis());
                        log.info("Word to dita :starting workflow for {} {}", repoFilePath, sdf.format(resultdate));
                        // get the values from config
                        getPaths();
                        int configIdx = sourceDirIdx(repoFilePath);
                        //if source path, destination path, revision, s2t map or properties are not set in the workflow metadata
                        String w2dSourcePath = metaDataMap.get("sourcePath", String.class);
                        String w2dTargetPath = metaDataMap.get("destPath", String.class);
                        Boolean createRev = metaDataMap.get("createRev", Boolean.class);
                        String style2tagMap = metaDataMap.get("style2tagMap", String.class);
                        String props2PropagateString = metaDataMap.get("props2Propagate", String.class);
                        // If any of the five values is absent, the values that were supplied are
                        // also replaced by the matching config entry. The props list is the one
                        // exception: it is replaced only when the config list reaches that index.
                        if(w2dSourcePath == null || w2dTargetPath == null || createRev == null || style2tagMap == null || props2PropagateString == null) {
                            if(configIdx == -1) {
                                // No config entry matches the payload path. Returning here still
                                // runs the inner finally, so the logs are saved and a notification
                                // is sent, but the status stays Active.
                                return;
                            }
                            w2dSourcePath = inputDirs.get(configIdx);
                            w2dTargetPath = outputDirs.get(configIdx);
                            // Only the exact string "true" enables revisions.
                            createRev = createRevs.get(configIdx).equals("true");
                            style2tagMap = s2tMaps.get(configIdx);
                            if(props2Maps.size()>configIdx)
                                props2PropagateString = props2Maps.get(configIdx);
                        }
                        // For example, "dc:title,owner" becomes two names. An empty or missing
                        // string leaves the array as it was.
                        if(props2PropagateString != null && !props2PropagateString.isEmpty()) {
                            props2Propagate = props2PropagateString.split(",");
                        }
                        // Shared parent for all runs under the Sling home. It is created on first
                        // use.
                        String tempDirectory = FilenameUtils.concat(Defaults.slingHome, "wordFiles");
                        File tempObj = new File(tempDirectory);
                        if (!tempObj.exists()) {
                            new File(tempDirectory).mkdirs();
                        }
                        // all outputs will go here
                        String buildDirectory = new StringBuilder("build-").append(FilenameUtils.getBaseName(repoFilePath)).toString();
                        // A new uniquely named directory per run, so concurrent conversions never
                        // share files. The finally block deletes it.
                        diskUniqueDirectory = Files.createTempDirectory(Paths.get(tempDirectory), "word").toString();
                        // path of the word document on disk.
                        String diskPath = FilenameUtils.concat(diskUniqueDirectory, fileName);
                        // path of style2tag-map on disk.
                        String diskS2TPath = FilenameUtils.concat(diskUniqueDirectory, "style2tagMap.xml");
                        // copy the word document to the temporary directory.
                        copyFileToDisk(repoFilePath, diskPath, session);
                        // path of the zip file of the word document.
                        String zipFilePath = PathUtils.changeExtension(diskPath, ".zip");
                        // copy the word document to the disk again as a zip file.
                        copyFileToDisk(repoFilePath, zipFilePath, session);
                        // unzip folder in which all the elements of the zipped folder have to be unzipped.
                        String unzipFolder = diskPath.substring(0, diskPath.lastIndexOf(".")) + "_unzip";
                        
                        extractZipFile(zipFilePath, unzipFolder);
                        
                        // Images embedded in the document live under word/media inside the
                        // package.
                        String mediaFolder = FilenameUtils.concat(unzipFolder, "word/media");
                        
                        // copy the style2tag map to the temporary directory.
                        copyFileToDisk(style2tagMap, diskS2TPath, session);
                        
                        // folder in the temporary directory for the xsl files.
                        String xslFolder = FilenameUtils.concat(diskUniqueDirectory, "xslFiles");
                        //copy the xsl files to the disk
                        FileUtils.copyDirToDisk("/libs/fmdita/word2dita/xsl", session.getNode("/libs/fmdita/word2dita/xsl"), xslFolder);
                        // the relative path of the xsl file we want to use.
                        String xslRelPath = PathUtils.getRelativePath("/libs/fmdita/word2dita/xsl",
                                "/libs/fmdita/word2dita/xsl/w2d/xsl/docx2dita.xsl");
                        // full path of the xsl file we want to use.
                        String xslPath = FilenameUtils.concat(xslFolder, xslRelPath);
                        // Create an XSL stream.
                        Source xsl = new StreamSource(new File(xslPath));
                        // Create an XML stream.
                        Source xmlInput = ConvertDocbookToDita.createDocumentSource(new InputSource(new File(FilenameUtils.concat(unzipFolder, "word/document.xml")).toURI().toString()));
                        EnterpriseConfiguration entConfig = new EnterpriseConfiguration();
                        // The Saxon enterprise configuration must be activated before the
                        // transformer factory is built from it.
                        ActivateSaxon.activate(entConfig);

                        // This is the payload's path below the source folder. The extension is
                        // removed, and only the last segment is sanitised into a valid node name.
                        String relPath = PathUtils.getRelativePath(w2dSourcePath, repoFilePath);
                        relPath = sanitiseRelativePath(FilenameUtils.removeExtension(relPath));
                        lock.lock();
                        // refresh(true) keeps pending changes and picks up changes others have
                        // saved, so the existence check sees folders from runs that already
                        // finished.
                        session.refresh(true);
                        // Runs under the lock. It returns relPath or a numbered variant that does
                        // not yet exist under the target.
                        relPath = checkExistingFolder(w2dTargetPath, relPath, session);
                        // Create transformer.
                        TransformerFactory factory = new EnterpriseTransformerFactory(entConfig);
                        Transformer transformer = factory.newTransformer(xsl);
                        w2dTransformList.attachErrorListener(transformer);
                        w2dTransformList.attachMsgListener(transformer);
                        // The style map path is passed as a URI-like string, so backslashes from
                        // Windows paths become forward slashes.
                        transformer.setParameter("styleMapUri", (diskS2TPath).replace('\\', '/'));
                        // The stylesheet writes its result documents under this file URI. These
                        // files, not the main output, feed the later steps.
                        transformer.setParameter("outputDir", "file:///" + diskUniqueDirectory + "/" + buildDirectory);
                        // Names the root map after the chosen folder name, including any "-n"
                        // suffix.
                        transformer.setParameter("rootMapName", relPath);
                        transformer.setParameter("filterBr", "true");
                        transformer.setParameter("filterTabs", "true");
                        applyTransformation(xmlInput, transformer);
                        // path where the generated DITA files and related resources reside.
                        String diskOutputFolder = diskUniqueDirectory + "/" + buildDirectory;
                        // the path where the files have to be uploaded to on the server.
                        String outputPath = FilenameUtils.concat(w2dTargetPath, relPath);
                        // asset manager used to upload the media files
                        AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resourceResolver);
                        // The default profile's parser is handed to the upload step along with
                        // validationBuffer, whose contents end up in the saved logs.
                        SaxParser parser =  ProfileService.DEFAULT_PROFILE.schema.getSaxParser();
                        // handling lists weirdness
                        handleTableLists(new File(diskOutputFolder));
                        FileUtils.copyDitaFilesToServer(new File(diskOutputFolder), diskOutputFolder, outputPath, resourceResolver, createRev, true, validationBuffer, parser);
                        // Create a map of [fileName: inputStream] key-value pairs
                        final Map<String, InputStream> dataMap = new HashMap<>();
                        // Keys are paths relative to the media folder, such as "image1.png" or
                        // "sub/image2.png".
                        generateFileList(new File(mediaFolder), dataMap, "");
                        try {
                            for (String fName : dataMap.keySet()) {
                                //Determine MIME type of the file
                                String mimetype = java.nio.file.Files.probeContentType(Paths.get(fName));
                                // Destination adobe DITA assets Path
                                String ditaAssetPath = w2dTargetPath + "/" + relPath + "/topics/media/" + fName;
                                assetMgr.createAsset(ditaAssetPath, dataMap.get(fName), mimetype, true);
                            }
                        } catch (Exception mediaError) {
                            log.error("Failed while copying media files:", mediaError);
                            logBuffer.append("Failed while copying media files");
                        }

                        // Properties are copied only when a .ditamap was created directly in the
                        // output folder.
                        Node ditaMapNode = getDITAMap(w2dTargetPath + "/" + relPath, session);
                        if(ditaMapNode != null) {
                            setDocumentProperties(repoFilePath, ditaMapNode.getPath(), session);
                        }
                    ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Success", logBuffer);
                    ConversionOutput.setNodeProperty(session, historyNodePath, "outputPath", outputPath, logBuffer);
                    ConversionOutput.setNodeProperty(session, historyNodePath, "outputDir", "true", logBuffer);
                    // Runs after the status is set. Its own repository errors are logged inside it
                    // and do not change the outcome.
                    fixMissingJcrContentNode(w2dTargetPath, relPath, session);
                } catch (Exception generateError) {
                    // Any failure in the steps above, including a folder-name clash at the limit,
                    // ends here as Failed. The logs are still saved by the finally.
                    log.error("Failed to generate dita files: ", generateError);
                    logBuffer.append("Failed to generate dita files");
                    ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Failed", logBuffer);
                } finally {
                    try {
                        // diskUniqueDirectory is null when the failure happened before the
                        // temporary directory was created.
                        if (diskUniqueDirectory != null) {
                            File cleanup = new File(diskUniqueDirectory);
                            if (cleanup.exists()) {
                                try {
                                    org.apache.commons.io.FileUtils.deleteDirectory(cleanup);
                                } catch (Exception ex) {
                                    log.info("Could not delete temp directory", ex);
                                }
                            }
                        }
                        // The order of the saved log is fixed: run messages, then stylesheet
                        // errors, then stylesheet messages, then validation output.
                        logBuffer.append(w2dTransformList.getErrorListenerLogs());
                        logBuffer.append(w2dTransformList.getMsgListenerLogs());
                        logBuffer.append(validationBuffer);
                        ConversionOutput.saveLogsToNode(logBuffer.toString(), historyNodePath, session);
                        // Sent after the logs are saved, so listeners see the final state of the
                        // history node.
                        ConversionUtils.triggerNotificationEvent(session.getNode(historyNodePath));
                    } catch (Exception outputStateError) {
                        log.error("Error in w2d: ", outputStateError);
                    }
                }
            }
        } catch (LoginException | RepositoryException repoError) {
            // Covers login failures and repository errors from opening the session or from getNode
            // in the finally. Nothing is written to the history node in that case.
            log.error("Error in w2d: ", repoError);
        } finally {
            // the lock is only taken once the target folder is being resolved
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
            MDC.remove("x-dxml-correlation-id");
        }
    }

    private void extractZipFile(String zipFilePath, String unzipFolder) throws Exception {
        // The stream is closed once the archive has been unpacked into unzipFolder.
        try(FileInputStream fis = new FileInputStream(zipFilePath)) {
            MiscUtils.unZip(fis, unzipFolder);
        }
    }

    /**
     * Sanitises the relative path w.r.t config on the last path node i.e. root node name
     * @param relPath
     * @return
     */
    String sanitiseRelativePath(String relPath){
        // For example, "sub\manual" becomes "sub/manual", with parent "sub/" and name "manual".
        // Only "manual" is sanitised. With no slash, the parent is "" and the whole string is
        // sanitised.
        relPath = FilenameUtils.separatorsToUnix(relPath);
        String parent = relPath.substring(0, relPath.lastIndexOf(FILE_SEPARATOR) + 1);
        String folderNodeName = relPath.substring(relPath.lastIndexOf(FILE_SEPARATOR) + 1);
        return parent + this.dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(folderNodeName);
    }

    // Tries path, then path-1 through path-99, and returns the first that has no node under the
    // target. Each retry cuts at the last '-', so "guide-1" becomes "guide-2" and a name like
    // "my-guide" still works. If "guide-99" also exists, path-100 is never checked and an
    // IOException is thrown.
    String checkExistingFolder(String w2dTargetPath, String path, Session session)
            throws RepositoryException, IOException {
        int count = 1;
        // Makes sure exactly one separator joins the target and the candidate.
        String absolutePath = w2dTargetPath.endsWith(FILE_SEPARATOR) ? w2dTargetPath : w2dTargetPath + FILE_SEPARATOR;
        do {
            if (!session.nodeExists(absolutePath + path)) {
                return path;
            }
            if (count == 1) {
                path = path + '-' + count;
            } else {
                path = path.substring(0, path.lastIndexOf("-")) + '-' + count;
            }
        } while (++count <= 100);
        log.warn("Too many folders with same name. Clean word to dita target folder and try again.");
        throw new IOException("Too many folders with similar names");
    }

    // For relPath "a/b" it visits target/a/, target/a/b/, target/a/b/topics/ and
    // target/a/b/topics/media/. Each existing folder that lacks jcr:content gets an unstructured
    // one titled with that segment. All additions are saved together at the end.
    void fixMissingJcrContentNode(String w2dTargetPath, String path, Session session) {
        log.debug("Adding jcr:content node in folders where it is missing");
        List<String> paths = new ArrayList<>(Arrays.asList(path.split("/")));
        paths.add("topics");
        paths.add("media");
        StringBuilder traversedPath = new StringBuilder(w2dTargetPath);
        // Adds a separator only when the target does not already end with one.
        if(!traversedPath.toString().endsWith(FILE_SEPARATOR))
            traversedPath.append(FILE_SEPARATOR);
        try {
            for(String el : paths){
                traversedPath.append(el).append("/");
                // if node exists at path, but doesn't have a jcr:content node
                if(session.nodeExists(traversedPath.toString()) && !session.nodeExists(traversedPath + "jcr:content")){
                    Node parent = session.getNode(traversedPath.toString());
                    parent.addNode("jcr:content", "nt:unstructured");
                    Node jcrNode = session.getNode(traversedPath.toString() + "jcr:content");
                    jcrNode.setProperty("jcr:title", el);
                }
            }
            // A repository error logs and drops the save, so none of the additions from this call
            // persist.
            session.save();
        } catch (RepositoryException e) {
            log.error("Error in adding missing jcr:content nodes for folders");
        }
    }

    // Returns the first child whose name matches the *.ditamap pattern. It returns null when there
    // is none or when the folder cannot be read.
    private Node getDITAMap(String topFolderPath, Session session){
        Node ditaMapNode = null;
        try{
            Node topFolderNode = session.getNode(topFolderPath);
            NodeIterator ni = topFolderNode.getNodes("*.ditamap");
            if(ni.hasNext()){
                ditaMapNode = ni.nextNode();
                log.debug("Here is the ditamap node {}", ditaMapNode.getPath());
            }
        } catch (RepositoryException e) {
            log.error("Error caught : {}", e.getMessage());
        }
        return ditaMapNode;
    }

    // Does nothing unless props2Propagate has names. Source properties are read from the asset's
    // metadata node and written to the map's metadata node. Names that are absent on the source
    // are skipped.
    private void setDocumentProperties(String fileDataPath,String ditaMapPath, Session session) {
        log.debug(" DITAMap path is {} Source File {}" , ditaMapPath , fileDataPath );
        Node sourceMetadataNode;
        if(props2Propagate!= null && props2Propagate.length > 0) {
            try {
                sourceMetadataNode = session.getNode(fileDataPath + JCR_METADATA_NODE);
                Node ditaMetadataNode;
                ditaMetadataNode = session.getNode(ditaMapPath + JCR_METADATA_NODE);
                for (String prop : props2Propagate) {
                    if (sourceMetadataNode.hasProperty(prop) && sourceMetadataNode.getProperty(prop) != null) {
                        log.debug(" Setting property for {} - {}", prop, sourceMetadataNode.getProperty(prop).getString());
                        try {
                            // Drops every character except digits, letters and spaces, then turns
                            // runs of spaces into '+'. So "dc:title" becomes "fmdctitle" and "Doc
                            // Owner" becomes "fmDoc+Owner".
                            String propName = prop.replaceAll("[^\\dA-Za-z ]", "").replaceAll("\\s+", "+");
                            ditaMetadataNode.setProperty("fm" + propName, sourceMetadataNode.getProperty(prop).getString());
                        } catch (RepositoryException e) {
                            log.error("Error logged for setting property {} {}", prop, e.getMessage());
                        }
                    }
                }
                // One save per call. A failure to set a single property is logged and does not
                // stop the others.
                session.save();
            } catch (RepositoryException e) {
                log.error("Error logged ", e);
            }
        }
    }
    
    /**
     * Applies the XSL Transformation on the word xml
     *
     * @param transformer
     * @param xmlInput
     * @throws TransformerException
     * @throws IOException
     */
    private void applyTransformation(Source xmlInput, Transformer transformer) throws TransformerException, IOException {
        // The context class loader is switched to the transformer's loader for the call and
        // restored in finally, even when the transform throws.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(transformer.getClass().getClassLoader());
        try (StringWriter writer = new StringWriter()) {
            // The main result goes to a StringWriter that is discarded. Useful output is only what
            // the stylesheet writes to files.
            transformer.transform(xmlInput, new StreamResult(writer));
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }
    
    // gets the source directory of this payload
    private int sourceDirIdx(String payLoadPath) {
        // The first configured folder that is a plain string prefix of the payload path wins, so
        // the order of the config lists matters. It returns -1 when none matches.
        for (int i = 0; i < inputDirs.size(); i++) {
            String sourceDir = inputDirs.get(i);
            if (payLoadPath.startsWith(sourceDir)) {
                return i;
            }
        }
        return -1;
    }
    
    // gets the paths from config file
    private void getPaths() {
        // These lists are the shared config objects, not copies, and they are indexed together by
        // sourceDirIdx. props2Maps keeps the empty list set in execute when the config has no such
        // key.
        inputDirs = (List<String>) ConversionConfigs.wordConfigs.get("inputDirs");
        outputDirs = (List<String>) ConversionConfigs.wordConfigs.get("outputDirs");
        createRevs = (List<String>) ConversionConfigs.wordConfigs.get("createRevs");
        s2tMaps = (List<String>) ConversionConfigs.wordConfigs.get("s2tMaps");
        if(ConversionConfigs.wordConfigs.containsKey(PROPS_2_PROPAGATE)){
            props2Maps = (List<String>) ConversionConfigs.wordConfigs.get(PROPS_2_PROPAGATE);
        }
    }
    
    // copy the file from a JCR Path on the server to the file system.
    private String copyFileToDisk(String fileDataPath, String diskPath, Session session) {
        // Resolves the binary through getContentNode and creates missing parent folders.
        // Files.copy fails if the target already exists, which the fresh temporary directory
        // avoids. On a repository or I/O error it logs and returns null instead of throwing.
        try {
            Node fileNode;
            fileNode = session.getNode(fileDataPath);
            // Try getting the binary data from JCR Node
            Node contentNode = getContentNode(fileNode);
            if (null == contentNode) {
                throw new RepositoryException("Unable to get binary stream for " + fileDataPath);
            }
            InputStream content;
            content = contentNode.getProperty("jcr:data").getBinary().getStream();
            // Ensure parent folder structure exists
            new File(Paths.get(diskPath).getParent().toString()).mkdirs();
            java.nio.file.Files.copy(content, Paths.get(diskPath));
            return diskPath;
        } catch (RepositoryException e) {
            log.error("Error in reading file from the repository");
        } catch (IOException e) {
            log.error("Could not write file to disk {}", diskPath);
        }
        return null;
    }
    
    /**
     * There are multiple scenarios
     * 1. The Binary data for a file is directly present in the node.
     * 2. The binary data is in the original rendition of the file.
     * <p>
     * We need to handle both the cases well.
     *
     * @param node node under which we need to search for the binary data.
     * @return if the given binary data is found, return the actual content node else return null
     */
    private Node getContentNode(Node node) {
        // The first case is checked before the second, so a node with its own jcr:content/jcr:data
        // never falls back to the original rendition.
        String path = "";
        try {
            path = node.getPath();
            if (node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("jcr:data")) {
                return node.getNode("jcr:content");
            } else if (node.hasNode("jcr:content/renditions/original/jcr:content")) {
                return node.getNode("jcr:content/renditions/original/jcr:content");
            } else {
                return null;
            }
        } catch (RepositoryException e) {
            log.info("Not able to read {} from repository", path);
        }
        return null;
    }
    
    // Walks the directory depth-first and opens a stream for every regular file, keyed by its path
    // relative to the first call. curPath "" yields keys without a leading separator. A missing
    // folder or a non-directory adds nothing.
    private void generateFileList(File file, Map<String, InputStream> dataMap, String curPath) {
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        String[] fileList = file.list();
        if (fileList == null) {
            return;
        }
        String currentPath = curPath + (!curPath.isEmpty() ? FILE_SEPARATOR : "");
        for (String childFileName : fileList) {
            File child = new File(file, childFileName);
            String updatedPath =  currentPath + childFileName;
            if (child.isFile()) {
                try {
                    InputStream content = new FileInputStream(child.getAbsolutePath());
                    dataMap.put(updatedPath, content);
                } catch (IOException e) {
                    // An open failure stops this directory's loop, so the files after it at this
                    // level are left out of the map.
                    return;
                }
            } else {
                generateFileList(new File(file, childFileName), dataMap, updatedPath);
            }
        }
    }

    // Recursively rewrites every .dita file under dir in place. The four DOM passes run in a fixed
    // order: paragraphs are grouped into items, items are wrapped in lists, the helper attributes
    // are dropped, and table spans are fixed. Failures are logged per file, and the walk continues
    // with the next file.
    private void handleTableLists(File dir) {
        if (!dir.exists()){
            return;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        dbf.setNamespaceAware(true);
        DocumentBuilder dBuilder = null;
        Transformer transformer = null;
        try {
            // Turns off namespace processing, validation, DTD loading and external general
            // entities, so parsing the generated topics does not try to fetch their DTDs.
            dbf.setFeature("http://xml.org/sax/features/namespaces", false);
            dbf.setFeature("http://xml.org/sax/features/validation", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dBuilder = dbf.newDocumentBuilder();
            transformer = TransformerProvider.newInstance().newTransformer();
            // The identity transformer writes the XML declaration and serialises the DOM as XML.
            transformer.setOutputProperty("omit-xml-declaration", "no");
            transformer.setOutputProperty("method", "xml");
        } catch (Exception e) {
            log.error("Failed to initialize transformer while handling lists in word2dita: ", e);
        }
        if (dir.isDirectory()) {
            if(dir.list() == null){
                return;
            }
            for (String childFileName : dir.list()) {
                File child = new File(dir, childFileName);
                if (child.isFile()) {
                    if(childFileName.endsWith(".dita")) {
                        try {
                            String fullPath = child.getAbsolutePath();
                            Document doc = dBuilder.parse(new FileInputStream(fullPath));
                            fixLists(doc);
                            wrapList(doc);
                            removeListAttrs(doc);
                            fixTables(doc);
                            DocumentType doctype = doc.getDoctype();
                            // The DOM's doctype is re-emitted through the output properties, so
                            // the rewritten file keeps its public and system identifiers.
                            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
                            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
                            Result output = new StreamResult(new File(fullPath));
                            Source input = new DOMSource(doc);
                            transformer.transform(input, output);
                        } catch (Exception e) {
                            log.error("Failed while handling lists in word2dita: ", e);
                        }
                    }
                } else {
                    handleTableLists(new File(dir, childFileName));
                }
            }
        }
    }

    // Runs after fixLists and wrapList, which still need numId and numFormat. It strips numId,
    // ilvl and numFormat from every element that carries numId.
    private void removeListAttrs(Document doc) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            XPathExpression expr = xpath.compile("//*[@" + NUM_ID + "]");
            NodeList listElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < listElements.getLength(); i++) {
                Element listElement = (Element) listElements.item(i);
                listElement.removeAttribute(NUM_ID);
                listElement.removeAttribute("ilvl");
                listElement.removeAttribute(NUM_FORMAT);
            }
        } catch (Exception e) {
            log.error("Failed in removeListAttrs in word2dita: {}", e.getMessage());
        }
    }

    // Groups runs of adjacent li siblings that share a numId into one container, ul when numFormat
    // is "bullet" and ol otherwise. The container goes before the first sibling that does not
    // match, or at the end of the parent. Later items of the same run see a matching previous
    // sibling already inside the container, so they are skipped.
    private void wrapList(Document doc) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            XPathExpression expr = xpath.compile("//li");
            NodeList listElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < listElements.getLength(); i++) {
                org.w3c.dom.Element listElement = (org.w3c.dom.Element) listElements.item(i);
                org.w3c.dom.Node parent = listElement.getParentNode();
                String currId = listElement.getAttribute(NUM_ID);
                String numFormat = listElement.getAttribute(NUM_FORMAT);
                Element prevElem = (Element) listElement.getPreviousSibling();
                //if not wrapped already
                if ((prevElem == null) || (!prevElem.getNodeName().equals("li")) || (!prevElem.getAttribute(NUM_ID).equals(currId))) {
                    String containerName = numFormat.equals("bullet") ? "ul" : "ol";
                    Element containerElem = doc.createElement(containerName);
                    Element currElement = listElement;
                    Element nextElem = (Element) listElement.getNextSibling();
                    // Each append moves the node out of the parent, which is why the next sibling
                    // is read before the move.
                    while (currElement.getNodeName().equals("li") && currElement.getAttribute(NUM_ID).equals(currId)) {
                        containerElem.appendChild(currElement);
                        currElement = nextElem;
                        if (currElement == null) {
                            break;
                        }
                        nextElem = (Element) currElement.getNextSibling();
                    }
                    if (currElement != null) {
                        parent.insertBefore(containerElem, currElement);
                    } else {
                        parent.appendChild(containerElem);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed while wrapping lists in word2dita: {}", e.getMessage());
        }
    }
    
    // Wraps each paragraph that has a numId in an li, together with the following siblings that
    // belong to its item. Example: p1(5,0), p2, p3(5,1), p4(5,0). For p1, the next same-list
    // paragraph at level 0 or outer is p4, so p1, p2 and p3 go into an li placed before p4. The
    // XPath node list was taken beforehand, so p3 is still visited and gets its own li inside.
    private void fixLists(Document doc) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            XPathExpression expr = xpath.compile("//p[@" + NUM_ID + "]");
            NodeList listElements = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < listElements.getLength(); i++) {
                org.w3c.dom.Element listElement = (org.w3c.dom.Element) listElements.item(i);
                int currId = Integer.parseInt(listElement.getAttribute(NUM_ID));
                int currLvl = Integer.parseInt(listElement.getAttribute("ilvl"));
                // A numId of -1 is left as a plain paragraph.
                if (currId != -1) {
                    //if list
                    XPathExpression expr2 = xpath.compile("following-sibling::p[@" + NUM_ID + "=" + currId + " and @ilvl<=" + currLvl + "]");
                    //the item ends just before the next paragraph of this list at the same or an outer level
                    org.w3c.dom.Element lastElem = (org.w3c.dom.Element) expr2.evaluate(listElement, XPathConstants.NODE);
                    // The item ends just before the first paragraph of the same list at the same
                    // or an outer level.
                    if (lastElem != null) {
                        lastElem = (org.w3c.dom.Element) lastElem.getPreviousSibling();
                    } else {
                        //otherwise it ends with the last paragraph of this list
                        XPathExpression expr3 = xpath.compile("(following-sibling::p[@" + NUM_ID + "=" + currId + "])[last()]");
                        lastElem = (org.w3c.dom.Element) expr3.evaluate(listElement, XPathConstants.NODE);
                        if (lastElem == null) {
                            // With no later paragraph of this list at all, the item is just the
                            // paragraph itself.
                            lastElem = listElement;
                        }
                    }
                    org.w3c.dom.Node parent = listElement.getParentNode();
                    // Read before the move, so the new li can be placed where the moved range used
                    // to end.
                    org.w3c.dom.Node next = lastElem.getNextSibling();
                    Element newEl = doc.createElement("li");
                    newEl.setAttribute(NUM_ID, Integer.toString(currId));
                    newEl.setAttribute("ilvl", Integer.toString(currLvl));
                    newEl.setAttribute(NUM_FORMAT, listElement.getAttribute(NUM_FORMAT));
                    Element currElem = listElement;
                    Element nextElem;
                    // Moves each sibling from listElement through lastElem into the new li,
                    // reading the next sibling before each move.
                    while (true) {
                        nextElem = (org.w3c.dom.Element) currElem.getNextSibling();
                        newEl.appendChild(currElem);
                        if (currElem == lastElem) {
                            break;
                        }
                        currElem = nextElem;
                    }
                    if (next != null) {
                        parent.insertBefore(newEl, next);
                    } else {
                        parent.appendChild(newEl);
                    }
                }
            }
        } catch (XPathExpressionException e) {
            log.error("Failed while fixing lists in word2dita: {}", e.getMessage());
        }
    }

    // The span is inclusive, so startColNum 2 and endColNum 4 give width 3. An entry without
    // startColNum counts as width 1.
    int getColumnWidth(Element tdElement) {
        if (tdElement.hasAttribute(START_COL_NUM)) {
            int currStart = Integer.parseInt(tdElement.getAttribute(START_COL_NUM));
            int currEnd = Integer.parseInt(tdElement.getAttribute(END_COL_NUM));
            return currEnd - currStart + 1;
        }
        return 1;
    }

    // Sums the widths of cells in earlier rows whose morerows reaches rowIndex and that start left
    // of start + correction. Because that bound grows as the correction grows, stacked spanning
    // cells add up. Example: row 0 has a width-1 cell with morerows=1. For rowIndex 1 and start 1,
    // the check gives 0+1>=1 and 0<1, so the correction is 1.
    private int getTdCorrection(Element table, int rowIndex, int start) {
        int tdCorrection = 0;
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            XPathExpression expr = xpath.compile("//row");
            NodeList trList = (NodeList) expr.evaluate(table, XPathConstants.NODESET);
            for (int currRowIndex = 0; currRowIndex < rowIndex; currRowIndex++) {
                Element trElement = (Element) trList.item(currRowIndex);
                NodeList tdList = trElement.getChildNodes();
                int currColIndex = 0;
                for (int colIndex = 0; colIndex < tdList.getLength(); colIndex++) {
                    Element tdElement = (Element) tdList.item(colIndex);
                    int width = getColumnWidth(tdElement);
                    if (tdElement.hasAttribute("morerows")) {
                        int moreRows = Integer.parseInt(tdElement.getAttribute("morerows"));
                        // The cell from an earlier row still occupies rowIndex, which is within
                        // morerows rows of it.
                        if (currRowIndex + moreRows >= rowIndex) {
                            if ((currColIndex < start + tdCorrection)) {
                                tdCorrection += width;
                            }
                        }
                    }
                    // Tracks the running column position of the earlier row, counting every cell's
                    // width whether it spans rows or not.
                    currColIndex += width;
                }
            }
        } catch (XPathExpressionException e) {
            log.info("Failed while fixing tables in word2dita: {}", e.getMessage());
        }
        return tdCorrection;
    }
    

    // For each table and each entry with startColNum, it shifts both column numbers right by the
    // width taken by cells spanning down from rows above. An entry at 1..2 below a one-column cell
    // with morerows=1 becomes 2..3. fixTableAttributes then turns the numbers into names.
    private void fixTables(Document doc) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            XPathExpression expr = xpath.compile("//table");
            NodeList tableList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            for (int i = 0; i < tableList.getLength(); i++) {
                // foreach table
                expr = xpath.compile("//row");
                Element table = (Element) tableList.item(i);
                NodeList trList = (NodeList) expr.evaluate(table, XPathConstants.NODESET);
                for (int rowIndex = 0; rowIndex < trList.getLength(); rowIndex++) {
                    // foreach tr
                    Element trElement = (Element) trList.item(rowIndex);
                    NodeList tdList = trElement.getChildNodes();
                    for (int colIndex = 0; colIndex < tdList.getLength(); colIndex++) {
                        // foreach td
                        Element tdElement = (Element) tdList.item(colIndex);
                        if (tdElement.hasAttribute(START_COL_NUM)) {
                            int start = Integer.parseInt(tdElement.getAttribute(START_COL_NUM));
                            int end = Integer.parseInt(tdElement.getAttribute(END_COL_NUM));
                            int correction = getTdCorrection(table, rowIndex, start);
                            if (correction > 0) {
                                start += correction;
                                end += correction;
                                tdElement.setAttribute(START_COL_NUM, Integer.toString(start));
                                tdElement.setAttribute(END_COL_NUM, Integer.toString(end));
                            }
                        }
                    }
                }
                // Runs after every row of the table has been corrected, because the column names
                // are built from the final numbers.
                fixTableAttributes(table);
            }
        } catch (XPathExpressionException e) {
            log.info("Failed while fixing lists in word2dita: {}", e.getMessage());
        }
    }

    // Turns the helper column numbers into the column span attributes and removes the helpers:
    // startColNum 2 and endColNum 3 become namest "col2" and nameend "col3". Entries without
    // startColNum are unchanged.
    private void fixTableAttributes(Element table) {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        try {
            XPathExpression expr = xpath.compile("//entry");
            NodeList tdList = (NodeList) expr.evaluate(table, XPathConstants.NODESET);
            for (int i = 0; i < tdList.getLength(); i++) {
                Element tdElement = (Element) tdList.item(i);
                if (tdElement.hasAttribute(START_COL_NUM)) {
                    String startCol = tdElement.getAttribute(START_COL_NUM);
                    tdElement.setAttribute("namest", "col" + startCol);
                    String endCol = tdElement.getAttribute(END_COL_NUM);
                    tdElement.setAttribute("nameend", "col" + endCol);
                    tdElement.removeAttribute(START_COL_NUM);
                    tdElement.removeAttribute(END_COL_NUM);
                }
            }
        } catch (XPathExpressionException e) {
            log.info("Failed while fixing lists in word2dita: {}", e.getMessage());
        }
    }
    
    /**
     * Binds the Sling Repository Service.
     *
     * @param repository Service to Interact with JCR Repository
     */
    protected void bindRepository(SlingRepository repository) {
        // Called by the component runtime when the repository reference is bound.
        this.repository = repository;
    }
    
    /**
     * Unbinds the Sling Repository Service.
     *
     * @param repository Service to Interact with JCR Repository
     */
    protected void unbindRepository(SlingRepository repository) {
        // Clears the field only if the service being removed is the one currently held, so a
        // replacement that was already bound is kept.
        if (this.repository == repository) {
            this.repository = null;
        }
    }
    
    // Called by the component runtime when the resolver factory reference is bound.
    protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }
    
    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        // Clears the field only if the factory being removed is the one currently held.
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }

    protected void bindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
        // Called by the component runtime when the utility service reference is bound.
        // sanitiseRelativePath calls this service.
        this.dxmlUtilityService = dxmlUtilityService;
    }

    protected void unbindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
        // Clears the field only if the service being removed is the one currently held.
        if(this.dxmlUtilityService == dxmlUtilityService){
            this.dxmlUtilityService = null;
        }
    }

    protected void bindPublishThreadManager(PublishThreadManager publishThreadManager) {
        // Called by the component runtime when the publish thread manager reference is bound.
        this.publishThreadManager = publishThreadManager;
    }

    protected void unbindPublishThreadManager(PublishThreadManager publishThreadManager) {
        // Clears the field only if the manager being removed is the one currently held.
        if(this.publishThreadManager == publishThreadManager){
            this.publishThreadManager = null;
        }
    }

    protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
        // Called by the component runtime when the asset manager factory reference is bound.
        // execute uses it to upload media.
        this.assetManagerFactory = assetManagerFactory;
    }

    protected void unbindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
        // Clears the field only if the factory being removed is the one currently held.
        if(this.assetManagerFactory == assetManagerFactory){
            this.assetManagerFactory = null;
        }
    }
}
