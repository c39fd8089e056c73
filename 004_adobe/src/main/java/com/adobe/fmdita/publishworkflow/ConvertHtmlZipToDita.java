/*
 * Runs as a workflow step that turns an uploaded zip of HTML pages into DITA assets in the
 * repository. execute copies the zip payload to disk, unzips it under the Temp directory that
 * activate creates, copies the result into the Work directory and hands it to processInputFiles.
 * That method walks the tree: ordinary HTML pages become topics through two chained XSLT passes,
 * an index page becomes a map through one pass run on a DOM whose lists were repaired, and every
 * other file is uploaded unchanged. The state of one run lives in instance fields that execute
 * sets before the walk and the helpers read: the log buffer, the destination and source roots and
 * the revision flag. Status, output path and the collected log go to the conversion history node
 * named in the workflow metadata.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.UtilConstants;
import com.adobe.fmdita.conversionutils.ConversionUtils;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.servlets.ValidateHandler;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.workflow.WorkflowService;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Registered as an OSGi service implementing WorkflowProcess; the process.label property is the
 * name under which the step is offered in workflow models.
 */
@Component
@Service
@Properties(value = { 
        @Property(name = "service.description", value = "HTML Zip To DITA Process") 
		,@Property(name = "service.vendor", value = "Adobe") 
		,@Property(name = "service.pid", value = "com.adobe.fmdita.publishworkflow") 
		,@Property(name = "process.label", value = "HTML Zip To DITA Process")
})
public class ConvertHtmlZipToDita implements WorkflowProcess
{

	/**
	 * String constant for FILEEXTENSION_ZIP
	 **/
	private static final String FILEEXTENSION_ZIP = "zip";

	/**
	 * String constant for output/status parameter
	 **/
	public static final String STATUS = "status";

	/**
	 * String constant for jcr:content node name
	 **/
	public static final String JCR_CONTENT = "/jcr:content";

	/**
	 * String constant for dita media type
	 */
	public static final String APPLICATION_DITA_XML = "application/dita+xml";

	/**
	 * ResourceResolverFactory reference
	 */
    @Reference
    private ResourceResolverFactory resolverFactory;
		

	/**
	 * Repository ref
	 */
    @Reference
    protected SlingRepository repository;

	/**
	 * WorkflowService reference
	 */
	@Reference
	private WorkflowService workflowService;
	
	/**
	 * Factory for accessing the AssetManagerFacade
	 */
    @Reference
    AssetMgrFacadeFactory assetManagerFactory;

    // Root directory of the Sling instance, read from the bundle context in activate; every
    // html2dita directory is built beneath it.
    String slingHome;
    
    /**
     * Absolute path to Main Temp Directory
     */
    private String html2ditaDir;

    /**
     * Absolute path to Temp Directory
     */
    private String html2ditaTempDir;
    
    /**
     * Absolute path to Working Temp Directory
     */
    private String html2ditaWorkingDir;

    /**
     * Absolute path to Config Directory
     */
    private String html2ditaConfigDir;
	
	// Parallel lists read from the HTML conversion config, where entry i of inputDirs, outputDirs
	// and createRevs describes one mapping. All three are replaced together at the start of each
	// run and indexed with the value that sourceDirIdx returns.
	List<String> inputDirs = new ArrayList<String>();
	List<String> outputDirs = new ArrayList<String>();
	List<String>  createRevs = new ArrayList<String>();
	String ditamapPath = null;
	
	// Collects the readable conversion log for the current run; execute creates a fresh buffer,
	// the helpers append to it, and its text is saved to the history node at the end.
	StringBuffer logBuffer = null;

	// Get The Line SeParator For Logging Purpose - Works Across All The OS
	String ls = System.getProperty("line.separator");
	
	/**
	 * logger object
	 */
	private static final Logger LOG = LoggerFactory.getLogger (ConvertHtmlZipToDita.class);

	/**
	 * Script file paths
	 */
	private static final String TOC_2_MAP_XSL = "/libs/fmdita/html2dita/toc2map.xsl";
	// Repository paths of the XSLT stylesheets; the conversion methods read each one from the
	// jcr:data property of its jcr:content child, not from disk.
	private static final String PREPROCESS_XSL_PATH = "/libs/fmdita/html2dita/preprocess.xsl";
	private static final String H2D_XSL_PATH = "/libs/fmdita/html2dita/h2d.xsl";
	
	/**
	 * File name and extension constants
	 */
	private static final String DITA_FILE_EXTN = ".dita";
	private static final String DITAMAP_FILE_EXTN = ".ditamap";
	// A page named index with one of the two HTML extensions below is turned into the map instead
	// of a topic.
	private static final String INDEX_FILENAME = "index";
	private static final String HTML_EXTENSION = ".html";
	private static final String HTM_EXTENSION = ".htm";

	/**
	 * Destination Path where the DITA files will be copied into
	 */
	String H2D_DESTPATH = "/content/dam/h2d";

	/**
	 * Source Path from where the HTML zip files will be copied
	 */
	String H2D_SRCPATH = "/content/dam/htmlFiles";
	
	// Whether an existing DITA asset gets a new revision before its original rendition is
	// replaced; set from the matched config entry or defaulted to true.
	Boolean createRev = true;
	
	// Synchronized because the fields above carry the state of one run; a concurrent run would
	// otherwise overwrite the destination path, revision flag and log buffer in the middle of
	// another walk.
	@Override
	public synchronized void execute(WorkItem wfItem, WorkflowSession wfSession, MetaDataMap wfMetadtaMap)
			throws WorkflowException
	{
		// StringBuffer to store log generate during conversion
		logBuffer = new StringBuffer("");

		WorkflowData workflowData = wfItem.getWorkflowData();
		String srcfileRepoPath = workflowData.getPayload().toString();
		// The payload is the repository path of the uploaded zip; e.g.
		// /content/dam/htmlFiles/guides/manual.zip gives srcfileName manual.zip and, with the
		// extension stripped, srcFolderName manual, which names the extraction folder and later
		// the generated map.
		String srcfileName = srcfileRepoPath.substring(srcfileRepoPath.lastIndexOf("/")+1);
		String srcFolderName = PathUtils.stripFileExtension(srcfileName);
		
		MetaDataMap metaDataMap = workflowData.getMetaDataMap();
		// Path of the node that records status, output path and logs for this conversion; every
		// status update and the final log save target it.
		String historyNodePath = metaDataMap.get("ConversionOutputHistory", String.class);
		// Session and resolver both come from the service user and are closed by
		// try-with-resources when the run ends; a failure to obtain them lands in the outer catch,
		// which only logs because there is no session to record a status with.
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);
				ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			ResourceResolver resourceResolver = null;
			Session session = loggedInState.getSession();
			try {
				resourceResolver = loggedInResolver.getResolver();
				// set conversion status to active
				ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Active", logBuffer);

				// Read the HTML conversion configs
				inputDirs = (List) ConversionConfigs.htmlConfigs.get("inputDirs");
				outputDirs = (List) ConversionConfigs.htmlConfigs.get("outputDirs");
				createRevs = (List) ConversionConfigs.htmlConfigs.get("createRevs");

				/* 
				BEGIN :  Copy the Input HTML Zip File to Disk so it can be unzipped
				*/

				Node srcfileNode = session.getNode(srcfileRepoPath);
				LOG.info("Copying HTML Zip file : {} to Disk ", srcfileRepoPath);

				logBuffer.append(ls + "=================================================================================" + ls
												+ "Starting conversion for file: " + srcfileRepoPath + ls
												+ "=================================================================================");

				// Default config dir
				int configIdx = sourceDirIdx(srcfileRepoPath);
				// The metadata sourcePath is the fallback source root; a matching config entry
				// replaces it with that entry's input directory. The root is later cut from the
				// payload's parent folder to form repoTargetPathSuffix.
				H2D_SRCPATH = metaDataMap.get("sourcePath", String.class);
				// -1 means no configured input directory prefixes the payload, so the default
				// destination root and revisioning are used.
				if (configIdx > -1) {
					H2D_DESTPATH = outputDirs.get(configIdx);
					H2D_SRCPATH = inputDirs.get(configIdx);
					// Only the exact string true turns revisioning on; any other value, such as
					// TRUE or yes, turns it off.
					createRev = createRevs.get(configIdx).equals("true");
					logBuffer.append(ls + "Config for Destination Directory : " + H2D_DESTPATH);
				} else {
					H2D_DESTPATH = "/content/dam/h2d";
					createRev = true;
					logBuffer.append(ls + "Error reading configuration from h2d_io file, using default config destination path:" + H2D_DESTPATH);
				}
				LOG.info("Output Dir: {}", H2D_DESTPATH);
				LOG.info("Create Revision: {}", createRev);

				// The zip is written into the Temp directory under its own name and extracted into
				// a sibling folder named after it, e.g. Temp/manual.zip into Temp/manual.
				String zipFilePath = FilenameUtils.concat(html2ditaTempDir, srcfileName);
				String srcfileFSFolderPath = FilenameUtils.concat(html2ditaTempDir, srcFolderName);
				// Keeps the payload's folder relative to the source root so the output mirrors the
				// input layout; with root /content/dam/htmlFiles and payload
				// /content/dam/htmlFiles/guides/manual.zip the suffix is /guides. String.replace
				// removes every occurrence of the root, not just a leading one.
				String repoTargetPathSuffix = srcfileRepoPath.substring(0, srcfileRepoPath.lastIndexOf("/")).replace(H2D_SRCPATH, "");
				final String fileExtension = FilenameUtils.getExtension(zipFilePath).toLowerCase();
				// Only a payload whose extension is zip in any letter case is processed; for any
				// other payload no files are touched, yet the status further down is still set to
				// Success.
				if (FILEEXTENSION_ZIP.equals(fileExtension)) {
					FileUtils.copyFileToDisk(srcfileRepoPath, srcfileNode, zipFilePath);
					/*
					BEGIN : unzip the zip file
					 */
					FileUtils.unZipIt(zipFilePath, srcfileFSFolderPath);
					/*
					END : unzip the zip file
					 */

					/*
					Copy the unzipped HTML files inside a sub folder within working directory
					 */
					org.apache.commons.io.FileUtils.copyDirectory(new File(srcfileFSFolderPath), new File(FilenameUtils.concat(html2ditaWorkingDir, srcFolderName)));
					// The walk runs over the copy in the Work directory, and output paths are
					// computed relative to that directory, so the first path segment under it is
					// always srcFolderName.
					processInputFiles(repoTargetPathSuffix, srcFolderName, new File(FilenameUtils.concat(html2ditaWorkingDir, srcFolderName)), resourceResolver, session);

					// Cleanup removes the Work copy, the extraction and the zip; a failure here is
					// logged and appended to the run log but does not stop the Success status that
					// follows.
					try {
						org.apache.commons.io.FileUtils.deleteDirectory(new File(FilenameUtils.concat(html2ditaWorkingDir, srcFolderName)));
						org.apache.commons.io.FileUtils.deleteDirectory(new File(srcfileFSFolderPath));
						// forceDelete throws if the zip is already gone, which the catch below
						// turns into a log entry.
						org.apache.commons.io.FileUtils.forceDelete(new File(zipFilePath));
					} catch (Exception e) {
						LOG.error("Exception while deleting files : {}", e.getMessage());
					
						logBuffer.append(ls + ls + ls + "========================================================" + ls + "Exception while deleting files : " + e.getMessage());
						logBuffer.append(ls + "Please clean up the files manually after the process is complete");
					}
				}

				// set conversion status to success
				ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Success", logBuffer);
				// set output path
				ConversionOutput.setNodeProperty(session, historyNodePath, "outputPath", H2D_DESTPATH, logBuffer);
			} catch (RepositoryException ex) {
				// Repository errors raised directly in this block, such as a missing payload node,
				// mark the run Failed and are written to both the server log and the run log.
				LOG.error("LoginException while creating session : {}" , ex.getMessage());
	
				logBuffer.append(ls + ls + ls + "========================================================" + ls + "LoginException while creating session : " + ex.getMessage());
	
				// set conversion status to failed
				ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Failed", logBuffer);
			} catch (Exception ex) {
				// Any other exception, including IO failures from the commons-io directory copy,
				// also marks the run Failed.
				LOG.error("Exception while processing file : {}" , ex.getMessage());
	
				logBuffer.append(ls + ls + ls + "========================================================" + ls + "Exception while processing file : " + ex.getMessage());
	
				// set conversion status to failed
				ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Failed", logBuffer);
			} finally {
				// Runs on success and on failure, so the collected log is stored and a
				// notification fired either way; a repository error here is only logged, since the
				// log has nowhere else to go.
				try {
					// save logs to the node
					String finalLogs = logBuffer.toString();
					ConversionOutput.saveLogsToNode(finalLogs, historyNodePath, session);
					// trigger notification event
					Node conversionHistoryNode = session.getNode(historyNodePath);
					// The notification is sent after the logs are saved, so whatever reacts to it
					// finds the final status and log on the node.
					ConversionUtils.triggerNotificationEvent(conversionHistoryNode);
				} catch (RepositoryException ex) {
					LOG.error("Error triggering notification event post conversion of HTMLZIP to DITA {}", ex.getMessage());
				}
			}
		} catch (LoginException | RepositoryException ex) {
			LOG.error("Exception while creating session : {}", ex.getMessage());
		}
	}
	
	/**
	 * Walks the unzipped folder recursively, converting HTML files and copying all other files.
	 * @param repoTargetPathSuffix
	 * @param srcFolderName
	 * @param srcRootDirectory
	 * @param resourceResolver
	 * @param session
	 */
	private void processInputFiles(String repoTargetPathSuffix, String srcFolderName, File srcRootDirectory, ResourceResolver resourceResolver, Session session) {
	    
		// srcFolderName is passed unchanged into every recursive call, so an index page found in
		// any subfolder still yields a map named after the zip. Files are visited in the order
		// listFiles returns them, so a map may be written before or after the topics it
		// references.
		File[] files = srcRootDirectory.listFiles();
		LOG.info(" #### Folder Name: {}", srcFolderName);
		for( File file : files) {

										// Directories are descended depth-first; only regular
										// files are converted or uploaded.
										if (file.isDirectory()) {

														// Recursive call so that entire files can be resolved
														processInputFiles(repoTargetPathSuffix, srcFolderName, file, resourceResolver, session);

										} else {
														LOG.info("File to copy: {}", file.getAbsolutePath());
														try {
																		LOG.info("File: {} has extension :{}", file.getAbsolutePath(), PathUtils.getFileExtension(file));
																		// Files without the HTML extension, such as images
																		// or stylesheets, are uploaded unchanged under their
																		// relative path.
																		if (!PathUtils.checkExtension(file.getAbsolutePath(), UtilConstants.FILE_EXTENSION_HTML)) {
																						LOG.info("File is not having extension HTML : {} so copy over the file to output dir on server", file.getName());
																						logBuffer.append(ls + ls + ls + "--------------------------------------------------------------------------" + ls + "Found Media File: " + file.getName() + ls + "--------------------------------------------------------------------------");
																						copyMediaFileToServer(repoTargetPathSuffix, file, html2ditaWorkingDir, H2D_DESTPATH, resourceResolver, session);
																		} else {
																						LOG.info("File is  having extension HTML : {} so start conversion", file.getName());
																						// The name comparison is exact and case-sensitive,
																						// so Index.html is converted as an ordinary topic.
																						if (!file.getName().equals(INDEX_FILENAME + HTML_EXTENSION) && !file.getName().equals(INDEX_FILENAME + HTM_EXTENSION)) {
																										logBuffer.append(ls + ls + ls + "--------------------------------------------------------------------------" + ls + "Found HTML file: " + file.getName() + " : process it to create DITA TOPIC" + ls + "--------------------------------------------------------------------------" + ls);
																										convertHtmlToDita(repoTargetPathSuffix, file, resourceResolver, session);
																						} else {
																										logBuffer.append(ls + ls + ls + "--------------------------------------------------------------------------" + ls + "Found index file: " + file.getName() + " : process it to create DITAMAP" + ls + "--------------------------------------------------------------------------" + ls);
																										convertHtmlToDitaMap(repoTargetPathSuffix, srcFolderName, file, html2ditaWorkingDir, H2D_DESTPATH, resourceResolver, session);
																						}
																		}
														} catch (RepositoryException ex) {
																		// Only copyMediaFileToServer lets a
																		// RepositoryException out, because the conversion
																		// methods catch their own errors; catching it per
																		// file keeps one failed upload from stopping the
																		// rest of the walk.
																		LOG.error("RepositoryException while copying convertHtmlToDitamedia files to Output Directory: {}",  ex.getMessage());
						
																		ex.printStackTrace();
														}
										}
						
		}
	}


	/**
	 * Applies the given transformation to an input stream and returns the result.
	 * @param fileStream	input stream
	 * @param transformer	transformer to apply
	 * @param logBuffer		all log messages
	 * @return				result of transformation
	 */
	private String applyXsltTransformation(InputStream fileStream, Transformer transformer, StringBuffer logBuffer) {
		// Returns an empty string when parsing or transforming fails, with the exception appended
		// to logBuffer, so callers carry on with empty content instead of an exception.
		String output = "";
		// Run the transformation with the transformer's class loader as context class loader
		ClassLoader currentClsLdr = Thread.currentThread().getContextClassLoader();
		try {
			// The transformer's own class loader becomes the thread's context loader for the call,
			// and the previous loader is put back in finally even when the transform fails.
			Thread.currentThread().setContextClassLoader(transformer.getClass().getClassLoader());
			try( StringWriter outWriter = new StringWriter(); ) {
				Source source = ConvertDocbookToDita.createDocumentSource(new InputSource(fileStream));
				StreamResult result = new StreamResult(outWriter);
				transformer.transform(source, result);
				StringBuffer sb = outWriter.getBuffer();
				String finalstring = sb.toString();
				output = finalstring;
			} catch (Exception ex) {
				LOG.error("", ex);
				logBuffer.append(ex + ls);
				output = "";
			}
		} finally {
			Thread.currentThread().setContextClassLoader(currentClsLdr);
		}
		return output;
	}


	/**
	 * Converts an HTML file to a DITA topic and stores it in the repository.
	 * @param repoTargetPathSuffix
	 * @param htmlFile
	 * @param resourceResolver
	 * @param session
	 */
	private void convertHtmlToDita(String repoTargetPathSuffix, File htmlFile, ResourceResolver resourceResolver, Session session) {
		InputStream preprocessIn = null;
		InputStream h2dIn = null;
		String errorString = "";
		// Each pass gets its own listener so messages and errors from preprocessing and from the
		// main conversion are reported separately; both are drained into the log in finally, also
		// after a failure.
		TransformationLogListener preProcessList = new TransformationLogListener();
		TransformationLogListener h2dList = new TransformationLogListener();

		// The HTML file stream is closed by try-with-resources after both passes and the store
		// have finished or failed.
		try (InputStream content = new FileInputStream(htmlFile)){
			Node node = session.getNode(PREPROCESS_XSL_PATH + JCR_CONTENT);
			preprocessIn = node.getProperty("jcr:data").getBinary().getStream();

			EnterpriseConfiguration entConfig = new EnterpriseConfiguration();
			ActivateSaxon.activate(entConfig);

			TransformerFactory factory = new EnterpriseTransformerFactory(entConfig);
			// The resolver makes imported and included stylesheets load from the repository: the
			// href is used as a node path with /jcr:content appended, e.g. href
			// /libs/fmdita/html2dita/common.xsl reads
			// /libs/fmdita/html2dita/common.xsl/jcr:content. The base URI is ignored, so hrefs
			// must be absolute repository paths, and the resolver is installed before compiling so
			// imports resolve at compile time.
			factory.setURIResolver((href, base) -> {
				InputStream h2dExtendedIn = null;
				try {
					Node h2dExtendedNode = session.getNode(href + JCR_CONTENT);
					h2dExtendedIn = h2dExtendedNode.getProperty("jcr:data").getBinary().getStream();
				}catch (PathNotFoundException ex)
				{
					LOG.error("PathNotFoundException : {}", ex.getMessage());
				}
				catch (RepositoryException ex)
				{
					LOG.error("RepositoryException : {}", ex.getMessage());
				}

				return new StreamSource(h2dExtendedIn);
			});

			// Reading XSL for H2D conversion
			Node h2dNode = session.getNode(H2D_XSL_PATH + JCR_CONTENT);
			h2dIn = h2dNode.getProperty("jcr:data").getBinary().getStream();

			// Both stylesheets are compiled by the same factory, so both use the repository
			// resolver above.
			Transformer preProcessTranformer = factory.newTemplates(new StreamSource(preprocessIn)).newTransformer();
			Transformer h2dTranformer = factory.newTemplates(new StreamSource(h2dIn)).newTransformer();

			// The main pass is told to produce the topic information type and receives empty
			// style-to-attribute and condition maps.
			h2dTranformer.setParameter("infotype", "topic");
			h2dTranformer.setParameter("style2attrMap", new HashMap<>());
			h2dTranformer.setParameter("condMap", new HashMap<>());

			attachListeners(preProcessTranformer, preProcessList);
			attachListeners(h2dTranformer, h2dList);

			// Two chained passes: the HTML file goes through the preprocessing stylesheet, and its
			// string output is encoded as UTF-8 and fed to the main stylesheet; if the first pass
			// fails, the second receives an empty string.
			String tempXML = applyXsltTransformation(content, preProcessTranformer, logBuffer);
			tempXML = applyXsltTransformation(IOUtils.toInputStream(tempXML, StandardCharsets.UTF_8), h2dTranformer, logBuffer);

			/* 
			BEGIN : write the output to dita file
			 */
			String relPath = repoTargetPathSuffix + htmlFile.getAbsolutePath().replace(html2ditaWorkingDir, "");
			// fix the seperators
			relPath = FilenameUtils.separatorsToUnix(relPath);
			// strip the file extension
			int index = relPath.lastIndexOf('.');
			// Example: working dir /sling/html2dita/Work and file
			// /sling/html2dita/Work/manual/ch1/intro.html give /manual/ch1/intro.html, which with
			// suffix /guides is /guides/manual/ch1/intro.html, and cutting at the last dot and
			// adding .dita yields /guides/manual/ch1/intro.dita. The cut uses the last dot in the
			// whole path, not only in the file name.
			if(index != -1) {
				relPath = relPath.substring(0, index);
				relPath += DITA_FILE_EXTN;
			}
			
			LOG.info("OutputDir: {}", H2D_DESTPATH);
			// Output lands under the configured destination root, e.g.
			// /content/dam/h2d/guides/manual/ch1/intro.dita.
			String dstAbsPath =H2D_DESTPATH + relPath;
			// Change the path separator to fit the repository 
			String ditaAssetPath = FilenameUtils.separatorsToUnix(dstAbsPath);

			LOG.info("Create DITA topic at location: {}", ditaAssetPath);

			// The output is validated with the SAX parser of the schema in the profile that
			// applies to the target path; ValidateHandler gathers the problems, and getMessage
			// returns them as a JSON array string that the finally block reports.
			SaxParser parser = ProfileService.getProfileByPath(ditaAssetPath, session).schema.getSaxParser();
			ValidateHandler handler = new ValidateHandler(true, true, false);
			parser.setErrorHandler(handler);
			parser.parse(new InputSource(new StringReader(tempXML)));
			errorString = handler.getMessage();


			Resource resource = resourceResolver.getResource(ditaAssetPath);
			// The topic is stored whether or not validation found problems. An existing asset with
			// revisioning on gets a revision first and then has its original rendition replaced;
			// in every other case NodeUtils creates the asset at the path with id updating
			// enabled.
			if (resource != null && createRev) {
				Asset asset = resource.adaptTo(Asset.class);
				asset.createRevision("", "");
				asset.addRendition("original", new ByteArrayInputStream(tempXML.getBytes(StandardCharsets.UTF_8)), APPLICATION_DITA_XML);
			}else {
				NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath, new ByteArrayInputStream(tempXML.getBytes(StandardCharsets.UTF_8)), APPLICATION_DITA_XML, true, resourceResolver);
			}
			// Changes are saved once per file, so topics written before a later failure stay
			// persisted.
			session.save();

		} catch (PathNotFoundException ex) {
			// Every failure is logged with the source file and appended to the run log; none is
			// rethrown, so the walk moves on to the next file and the run's status is unaffected.
			LOG.error("PathNotFoundException while converting HTML file: {} to DITA: {}",htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (RepositoryException ex) {
			LOG.error("RepositoryException while converting HTML file: {} to DITA: {}", htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (TransformerConfigurationException ex) {
			LOG.error("TransformerConfigurationException while converting HTML file: {} to DITA: {}", htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			LOG.error("FileNotFoundException while converting HTML file: {} to DITA: {}",  htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (IOException ex) {
			LOG.error("IOException while converting HTML file: {} to DITA: {}", htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (SAXException ex) {
			LOG.error("SAXException while converting HTML file: {} to DITA: {}", htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (ParserConfigurationException ex) {
			LOG.error("ParserConfigurationException while converting HTML file: {} to DITA: {}", htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (Exception ex) {
			LOG.error("Exception while converting HTML file: {} to DITA: {}", htmlFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} finally {
			// Listener logs are drained before the validation results, so transformation messages
			// come first in the run log.
			getListenersLogs(preProcessList, logBuffer);
			getListenersLogs(h2dList, logBuffer);
			try {
				logBuffer.append(ls + "Validation Results for DITA File" + ls + "..................................................");
				// errorString is still empty when a failure happened before validation; new
				// JSONArray with an empty string then throws JSONException, which is caught below,
				// so no validation lines are written for that file.
				JSONArray jsonarray = new JSONArray(errorString);
				if (jsonarray.length() == 0) {
					logBuffer.append(ls + "Validation Successful for file : " + htmlFile.getName());
				} else {
					logBuffer.append(ls + "Validation Failed for html file : " + htmlFile.getName());
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						logBuffer.append(ls + "\t\t" + jsonobject.getString("type") + " at line " + jsonobject.getInt("line") + ", column " + jsonobject.getInt("column") + " : " + jsonobject.getString("message"));
					}
				}
			} catch (JSONException ex) {
				LOG.error("Error creating JSON string for Conversion logs: {}", ex.getMessage());

			}
		}
		/* 
		END : write the output to dita file
		 */
	}

	
	/**
	 * Convert the index html to a ditamap file
	 * @param repoTargetPathSuffix
	 * @param srcFolderName
	 * @param indexFile
	 * @param diskBasePath
	 * @param repoBasePath
	 * @param resourceResolver
	 * @param session
	 */
	private void convertHtmlToDitaMap(String repoTargetPathSuffix, String srcFolderName, File indexFile, String diskBasePath, String repoBasePath,
									  ResourceResolver resourceResolver, Session session) {
		// Converts the index page with a single pass of the map stylesheet. Unlike the topic path,
		// the stylesheet is compiled with newTransformer, no repository URI resolver is set, and
		// the input goes through applyTransformation, which parses it into a DOM and repairs lists
		// before transforming.
		String errorString = "";
		InputStream toc2MapIn = null;
		TransformationLogListener toc2mapList = new TransformationLogListener();

		try (InputStream in = new FileInputStream(indexFile)){
			/*  
			Load the XSlT for toc2map Processing
			*/
			Node toc2mapNode = session.getNode(TOC_2_MAP_XSL + JCR_CONTENT);
			toc2MapIn = toc2mapNode.getProperty("jcr:data").getBinary().getStream();

			EnterpriseConfiguration entConfig = new EnterpriseConfiguration();
			entConfig.isLicenseFound();
			ActivateSaxon.activate(entConfig);
			entConfig.isLicenseFound();
			TransformerFactory factory = new EnterpriseTransformerFactory(entConfig);
			Transformer toc2MapTransformer = factory.newTransformer(new StreamSource(toc2MapIn));
			attachListeners(toc2MapTransformer, toc2mapList);

			/*  
			END : Load the XSlT for toc2map Processing
			*/

			/*  
			BEGIN : Read the selected HTML file
			*/
			
			byte[] bytes = IOUtils.toByteArray(in);
			/*  
			END : Read the selected HTML file
			*/

			// transform the index HTML into a DITA map
			String tempXML = applyTransformation(bytes, toc2MapTransformer, logBuffer);
			LOG.debug("tempXML: {}", tempXML);

			/* 
			BEGIN : write the output to ditamap file
			 */
			String relPath = repoTargetPathSuffix + indexFile.getAbsolutePath().replace(html2ditaWorkingDir, "");
			// fix the seperators
			relPath = FilenameUtils.separatorsToUnix(relPath);
			// strip the file extension
			int index = relPath.lastIndexOf('.');
			// Example: Work/manual/index.html with suffix /guides gives /guides/manual/index.html,
			// then /guides/manual/index.ditamap.
			if(index != -1) {
				relPath = relPath.substring(0, index);
				relPath += DITAMAP_FILE_EXTN;
			}
			
			LOG.info("OutputDir: {}", H2D_DESTPATH);
			// The name index.ditamap is replaced by the zip's folder name, so the example becomes
			// /content/dam/h2d/guides/manual/manual.ditamap; an index page in manual/part2
			// likewise becomes /guides/manual/part2/manual.ditamap.
			String dstAbsPath = H2D_DESTPATH + relPath.replace(INDEX_FILENAME + DITAMAP_FILE_EXTN, srcFolderName + DITAMAP_FILE_EXTN);
			// Change the path separator to fit the repository 
			String ditaAssetPath = FilenameUtils.separatorsToUnix(dstAbsPath);

			LOG.info("Create DITA Map at location: {}", ditaAssetPath);
			logBuffer.append(ls + "Create DITA Map at location : ") .append(ditaAssetPath).append(ls);

			// Validated the same way as topics, using the profile that applies to the map's target
			// path.
			SaxParser parser = ProfileService.getProfileByPath(ditaAssetPath, session).schema.getSaxParser();
			ValidateHandler handler = new ValidateHandler(true, true, false);
			parser.setErrorHandler(handler);
			parser.parse(new InputSource(new StringReader(tempXML)));
			errorString = handler.getMessage();

			
			Resource resource = resourceResolver.getResource(ditaAssetPath);
			// Stored with the same revision-or-create rule as topics, regardless of the validation
			// result.
			if (resource != null && createRev) {
				Asset asset = resource.adaptTo(Asset.class);
				asset.createRevision("", "");
				asset.addRendition("original", new ByteArrayInputStream(tempXML.getBytes(StandardCharsets.UTF_8)), APPLICATION_DITA_XML);
			}else {
				NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath, new ByteArrayInputStream(tempXML.getBytes(StandardCharsets.UTF_8)), APPLICATION_DITA_XML, true, resourceResolver);
			}
			session.save();


		} catch (PathNotFoundException ex) {
			LOG.error("PathNotFoundException while converting Index file: {} to DITAMAP: {}",indexFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (RepositoryException ex) {
			LOG.error("RepositoryException while converting Index file: {} to DITAMAP: {}", indexFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (TransformerConfigurationException ex) {
			LOG.error("TransformerConfigurationException while converting Index file: {} to DITAMAP: {}", indexFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (IOException ex) {
			LOG.error("IOException while converting Index file: {} to DITAMAP: {}", indexFile.getAbsolutePath(), ex.getMessage());
			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (SAXException ex) {
			LOG.error("SAXException while converting Index file: {} to DITAMAP: {}", indexFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (ParserConfigurationException ex) {
			LOG.error("ParserConfigurationException while converting Index file: {} to DITAMAP: {}", indexFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} catch (Exception ex) {
			LOG.error("Exception while converting Index file: {} to DITAMAP: {}", indexFile.getAbsolutePath(), ex.getMessage());

			logBuffer.append(ex + ls);
			ex.printStackTrace();
		} finally {
			// Only one listener is drained here because the map path runs a single pass.
			getListenersLogs(toc2mapList, logBuffer);
			try {
				logBuffer.append(ls + "Validation Results for DITAMAP File" + ls + "..................................................");
				JSONArray jsonarray = new JSONArray(errorString);
				if (jsonarray.length() == 0) {
					logBuffer.append(ls + "Validation Successful for file : " + indexFile.getName());
				} else {
					logBuffer.append(ls + "Validation Failed for html file : " + indexFile.getName());
					for (int i = 0; i < jsonarray.length(); i++) {
						JSONObject jsonobject = jsonarray.getJSONObject(i);
						logBuffer.append(ls + "\t\t" + jsonobject.getString("type") + " at line " + jsonobject.getInt("line") + ", column " + jsonobject.getInt("column") + " : " + jsonobject.getString("message"));
					}
				}
			} catch (JSONException ex) {
				LOG.error("Error creating JSON string for Conversion logs: {}", ex.getMessage());
			}
		}
		/* 
		END : write the output to ditamap file
		 */		

	}
	
	
	/**
	 * Applies the given transformation to an input buffer and returns the result.
	 * @param inBuff		input data
	 * @param transformer	transformer to apply
	 * @param logBuffer		all log messages
	 * @return				result of transformation
	 */
	private String applyTransformation(byte[] inBuff, Transformer transformer, StringBuffer logBuffer) {
		// Unlike applyXsltTransformation, the input is first parsed into a DOM so rectifyLists can
		// edit it; a parse failure surfaces as ApplicationException from loadDom and, like
		// transform errors, ends as an empty result plus a log entry.
		String output = "";
		// Run the transformation with the transformer's class loader as context class loader
		ClassLoader currentClsLdr = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(transformer.getClass().getClassLoader());
			try (ByteArrayInputStream inputStream = new ByteArrayInputStream(inBuff)) {
				Document xmlDom = loadDom(inputStream);

				// The repair has to run on the DOM before the transform, so the stylesheet
				// receives ol elements whose stray children already sit inside list items.
				rectifyLists(xmlDom);
				Source source = new DOMSource(xmlDom);
				try (StringWriter outWriter = new StringWriter();) { // NOSONAR
					StreamResult result = new StreamResult(outWriter);
					transformer.transform(source, result);
					StringBuffer sb = outWriter.getBuffer();
					String finalstring = sb.toString();
					output = finalstring;
				}
			} catch (Exception ex) {
				LOG.error("", ex);
				logBuffer.append(ex + ls);
				output = "";
			}
		} finally {
			Thread.currentThread().setContextClassLoader(currentClsLdr);
		}
		return output;
	}


	/**
	 * Loads input stream into a DOM.
	 * @param in	input stream
	 * @return		DOM
	 */
	private Document loadDom(InputStream in) throws ApplicationException {
		try
		{
			// Wrapping the stream in a UTF-8 reader means the bytes are decoded as UTF-8 whatever
			// encoding the XML declaration names.
			InputSource xmlInput = new InputSource(new InputStreamReader(in, StandardCharsets.UTF_8));
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and loading of an external DTD are switched
			// off, so parsing reads only the given bytes.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities" , false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities" , false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd" , false);
			dbFactory.setNamespaceAware(true);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			return builder.parse(xmlInput);
		}
		catch(Exception ex)
		{
			// Any configuration or parse error is wrapped, with its cause kept, in
			// ApplicationException.
			throw new ApplicationException("Failed to load Dom", ex);
		}
	}

	/**
	 * Move any structural tags inside list items.
	 * @param xmlDom	DOM to process
	 */
	private void rectifyLists(Document xmlDom) {
		// Only ordered lists are handled. In each one, every element child that is not li and
		// follows an li is moved to the end of the nearest preceding li; elements before the first
		// li and non-element children such as whitespace text stay where they are.
		NodeList listElements = xmlDom.getElementsByTagName("ol");

		for (int i = 0; i < listElements.getLength(); i++) {
			org.w3c.dom.Node listElement = listElements.item(i);
			NodeList childElems = listElement.getChildNodes();
			org.w3c.dom.Node prevLi = null;

			for (int j=0; j < childElems.getLength(); j++) {
				org.w3c.dom.Node childElem = childElems.item(j);
				short nodeType = childElem.getNodeType();

				if (nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
					// The name comparison is exact, so an element named LI or carrying a prefix
					// counts as a stray child.
					if ("li".equals(childElem.getNodeName())) {
						prevLi = childElem;
					} else if (prevLi != null) {
						// Example: <ol><li>A</li><p>B</p><li>C</li></ol> becomes
						// <ol><li>A<p>B</p></li><li>C</li></ol>; after the p moves at j=1, the
						// decrement makes the loop look at index 1 again, which now holds the
						// second li.
						listElement.removeChild(childElem);
						prevLi.appendChild(childElem);
						// the child list is live, so the next sibling moved into slot j
						j--;
					}
				}
			}
		}
	}

	/**
	 * Copy media file from HTML Zip to the repository.
	 * @param repoTargetPathSuffix
	 * @param fileOnDisk			filename on the disk
	 * @param diskBasePath			base path where the file is present on the disk
	 * @param dstRepoPath			destination path under which to copy the file to
	 * @param resourceResolver
	 * @param session
	 *
	 */
	private void copyMediaFileToServer(String repoTargetPathSuffix, File fileOnDisk, String diskBasePath, String dstRepoPath, ResourceResolver resourceResolver, Session session)
					throws RepositoryException {
		// A file that disappeared after the directory was listed is skipped without a log entry.
		if(!fileOnDisk.exists()) {
			// safety check 
			return;
		}
		// Assets go under the destination root plus the payload's relative folder, e.g.
		// /content/dam/h2d joined with /guides.
		String repoBasePath = dstRepoPath + repoTargetPathSuffix;
		LOG.info("diskBasePath: {}", diskBasePath);
		// The base folder is created once as sling:Folder nodes with a jcr:content child and saved
		// before any asset is written into it.
		if (!FileUtils.checkIfExists(repoBasePath, resourceResolver)) {
			Node feedNode = JcrUtil.createPath(repoBasePath, true, "sling:Folder",
							"sling:Folder", session, false);
			feedNode.addNode("jcr:content", "nt:unstructured");
			session.save();
		}
		AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resourceResolver);
		try (InputStream content = new FileInputStream(fileOnDisk.getAbsolutePath())) {
			String fullPath = fileOnDisk.getAbsolutePath();
			// Assuming path on disk is consistent with repository path as it is inside the zip 
			String relPath = PathUtils.getRelativePath(diskBasePath, fullPath);
			// Change the path separator to fit the repository
			String assetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(repoBasePath, relPath));

			LOG.info("File to be created in repo at: {}", assetPath);
			// The MIME type passed to createAsset is derived from the file name alone.
			String assetFileType = FileUtils.getMediaFileType(fileOnDisk.getName());
			LOG.debug("File Type : {} for filename: {}", assetFileType, fileOnDisk.getName());

			assetMgr.createAsset(assetPath, content, assetFileType, true);
			logBuffer.append(ls + "Copied resource to path : " ) .append(assetPath);
			session.save();
		} catch (Exception ex) {
			// Upload failures are logged and appended to the run log but not rethrown, so only the
			// folder creation above can raise a RepositoryException to the caller.
			LOG.error("Failed while uploading output file : {}, error: {}", fileOnDisk.getName(), ex.getMessage());

			logBuffer.append(ls + "Failed to upload file : ").append(fileOnDisk.getName());
			logBuffer.append(ls + " Error : ").append(ex.getMessage());
		}
	}

	/**
	 * Attach loggers to the Transformer
	 * @param transformer
	 * @param transLogList
	 */
	private void attachListeners(Transformer transformer, TransformationLogListener transLogList) {
		// Both the error and the message listener are registered on the same transformer, so
		// getListenersLogs can later read both.
		transLogList.attachErrorListener(transformer);
		transLogList.attachMsgListener(transformer);
	}

	/**
	 * Collect logs from the loggers
	 * @param transLogList
	 * @param strBuf
	 */
	private void getListenersLogs(TransformationLogListener transLogList, StringBuffer strBuf) {
		// Error logs are appended before message logs.
		strBuf.append(transLogList.getErrorListenerLogs());
		strBuf.append(transLogList.getMsgListenerLogs());
	}

	
	/**
	 * Returns the array index of the source directory (relative to the mounted path / repository)
	 * @param payLoadPath
	 * @return index of the source dir, or -1
	 */
	private int sourceDirIdx(String payLoadPath){
		// Returns the index of the first input directory that is a plain string prefix of the
		// payload path, so list order decides overlaps: /content/dam/html also matches
		// /content/dam/htmlFiles/a.zip. An empty list gives -1.
		for(int i = 0; i < inputDirs.size(); i++){
			String sourceDir = inputDirs.get(i);
			if(payLoadPath.startsWith(sourceDir)){
				return i;
			}
		}
		return -1;
	}
	

	@Activate
	protected void activate(ComponentContext ctx) {
		// The four html2dita directories below sling.home are created when missing: Temp receives
		// the zip and its extraction, and Work receives the copy that is converted.
		slingHome = ctx.getBundleContext().getProperty("sling.home");
		html2ditaDir = FilenameUtils.concat(slingHome, "html2dita");
		// Create the main html2dita directory
		File tempObj = new File(html2ditaDir);
		if (!tempObj.exists()) {
			new File(html2ditaDir).mkdirs();
		}

		// Create Temp directory to extract the input HTML zip
		html2ditaTempDir = FilenameUtils.concat(html2ditaDir, "Temp");
		tempObj = new File(html2ditaTempDir);
		if (!tempObj.exists()) {
			new File(html2ditaTempDir).mkdirs();
		}

		// Create working directory to expand (preprocess) HTML and convert it to DITA
		html2ditaWorkingDir = FilenameUtils.concat(html2ditaDir, "Work");
		tempObj = new File(html2ditaWorkingDir);
		if (!tempObj.exists()) {
			new File(html2ditaWorkingDir).mkdirs();
		}

		// Create config directory
		html2ditaConfigDir = FilenameUtils.concat(html2ditaDir, "Config");
		tempObj = new File(html2ditaConfigDir);
		if(!tempObj.exists()) {
			new File(html2ditaConfigDir).mkdirs();
		}
	}
	

	// Bind methods let the component runtime set the referenced services into the fields above.
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory)
	{
		this.resolverFactory = resolverFactory;
	}


	/**
	 * @param factory
	 */
	protected void unbindResolverFactory(ResourceResolverFactory factory) {
		// Cleared only when the departing reference is the one currently held, so an unbind
		// arriving after a replacement bind does not null the new service.
		if (this.resolverFactory == factory) {
			this.resolverFactory = null;
		}
	}

	protected void bindRepository(SlingRepository repository)
	{
		this.repository = repository;
	}


	protected void unbindRepository(SlingRepository repository)
	{
		if (this.repository == repository)
		{
			this.repository = null;
		}
	}

	protected void bindWorkflowService(WorkflowService workflowService) {
		this.workflowService = workflowService;
	}

	protected void unbindWorkflowService(WorkflowService service) {
		if (this.workflowService == service) {
			this.workflowService = null;
		}
	}

	/**
	 * This method is invoked when the bundle is loaded
	 * set assetMgr instance variable with AssetMgr OSGI service
	 * @param assetManagerFactory reference of AssetMgr OSGI service
	 */
	protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory)
	{
		this.assetManagerFactory = assetManagerFactory;
	}

	/**
	 * This method is invoked when the bundle is unloaded
	 * clear assetManager instance variable when AssetMgr OSGI service unloads
	 * @param factory reference of AssetMgr OSGI service
	 */
	protected void unbindAssetManagerFactory(AssetMgrFacadeFactory factory)
	{
		if (assetManagerFactory == factory)
		{
			assetManagerFactory = null;
		}
	}
	
}
