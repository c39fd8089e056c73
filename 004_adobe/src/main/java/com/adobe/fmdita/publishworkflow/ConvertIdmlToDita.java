/*
 * Runs as a workflow step that turns an IDML file, or a zip holding one, from the repository into
 * DITA topics and a ditamap, then stores the result back in the repository. activate sets the disk
 * folder fields under sling.home, and execute needs them, so activation must come first. execute
 * copies the config, the XSL and the source to disk, unzips when needed and runs five XSLT passes
 * through TransformIDML. It then uploads the DITA output, any Links folder and one generated map
 * file, and deletes the per-source disk folders. The history node's status goes Active, then
 * Success or Failed; the logs are saved and a notification is fired in the finally block.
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
import com.adobe.fmdita.conversionutils.ConversionUtils;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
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
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({ @Property(name = "service.description", value = "IDML To DITA Process"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "service.pid", value = "com.adobe.fmdita.publishworkflow"),
		@Property(name = "process.label", value = "IDML To DITA Process") })
public class ConvertIdmlToDita implements WorkflowProcess {

	// Compared with the lowercased extension, so "Book.ZIP" is also treated as a zip.
	private static final String FILEEXTENSION_ZIP = "zip";
	private static final String FILEEXTENSION_IDML = "idml";
	// Folder name looked for at the root of an unzipped source; its files are later uploaded under
	// topics/Links.
	private static final String FOLDERNAME_LINKS = "Links";
	// Keys read from and written into the idml2dita Properties that are passed to every XSLT pass.
	public static final String MAP_STYLE = "mapStyle";
	public static final String TEMP_DIR = "tempDir";
	public static final String XSL_STAGE_2 = "xslStage2";
	public static final String DITA_FILE_DIR = "ditaFileDir";
	public static final String SLING_FOLDER = "sling:Folder";
	public static final String APPLICATION_XML = "application/xml";
	// Read from the bundle context in activate; every disk folder below is built from it.
	String slingHome;
	// Disk folders set in activate: the idml2dita root plus config, xsl, temp, IDML/Work and
	// Output/ inside it.
	private String idml2ditaDir;
	private String idml2ditaConfigDir;
	private String idml2ditaXslDir;
	private String idml2ditaTempDir;
	private String idml2ditaWorkingDir;
	private String idml2ditaOutputDir;
	// Platform line separator, used only in log text.
	String ls = System.getProperty("line.separator");
	// Static, so one count is shared by both upload methods and by every run; each 1000th upload
	// saves the session, and it returns to 0 only after the top-level copyDitaFilesToServer call
	// saves.
	private static int uploadCount = 0;
	// Used to open the service-user session in execute; set and cleared through bindRepository and
	// unbindRepository.
	@SuppressWarnings("deprecation")
	@Reference
	protected SlingRepository repository;

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	AssetMgrFacadeFactory assetManagerFactory;

	private static final Logger LOG = LoggerFactory.getLogger(ConvertIdmlToDita.class);

	// Replaced at the start of each execute; collects the log text written to the history node.
	StringBuffer logBuffer = null;

	@Override
	@SneakyThrows
	public void execute(WorkItem wfItem, WorkflowSession wfSession, MetaDataMap wfMetadtaMap)
			throws WorkflowException {
		// Set to false only when a zip has no IDML of the expected name, which skips the transform
		// and upload block.
		boolean doTransform = true;
		// True only after a zip was unpacked and its IDML found; it gates the Links upload.
		boolean zipFileSource = false;
		logBuffer = new StringBuffer("");
		WorkflowData workflowData = wfItem.getWorkflowData();
		MetaDataMap metaDataMap = workflowData.getMetaDataMap();
		// History node path from the workflow metadata; status, outputPath and logs are all
		// written there.
		String historyNodePath = metaDataMap.get("ConversionOutputHistory", String.class);
		String srcIdmlFilePath = workflowData.getPayload().toString();
		// Text after the last slash, e.g. "/content/dam/in/Book.zip" gives "Book.zip".
		String srcIdmlFileName = srcIdmlFilePath.substring(srcIdmlFilePath.lastIndexOf("/") + 1);
		String zipFilePath = null;
		String srcIdmlFolderName = null;
		String srcIdmlFolderPath = null;
		// Both are opened as the fmdita-serviceuser and closed when this block ends. A
		// LoginException or RepositoryException while opening them only reaches the outer catch,
		// which logs and touches no history node.
		try (ClosableState sessionState = new ClosableState("fmdita-serviceuser", repository, null);
				ClosableResolver resolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			Session session = sessionState.getSession();
			try {
				ResourceResolver resourceResolver = resolver.getResolver();
				java.util.Properties idml2ditaProperties = ConversionConfigs
						.getIdmlConfigData(resourceResolver, "fmdita/config/idml2dita_io.xml");
				// The status is set to Active before any work. On an exception the catch logs and
				// sets it to Failed. The finally block still saves the logs and fires the
				// notification.
				ConversionOutput.setNodeProperty(session, historyNodePath,
						"status", "Active", logBuffer);
				// The config and XSL folders are copied from the repository to disk on every run,
				// so a changed stylesheet in the repository is used by the next run.
				Node configNode = session.getNode(idml2ditaProperties.getProperty("idml2DitaConfig"));
				FileUtils.copyDirToDisk(idml2ditaProperties.getProperty("idml2DitaConfig"), configNode, idml2ditaConfigDir);
				Node xslNode = session.getNode(idml2ditaProperties.getProperty("idml2DitaXsl"));
				FileUtils.copyDirToDisk(idml2ditaProperties.getProperty("idml2DitaXsl"), xslNode, idml2ditaXslDir);
				Node idmlFileNode = session.getNode(srcIdmlFilePath);

				// Computed from the payload name before any zip handling; it names the work, temp
				// and output folders and the repository destination for the rest of the run.
				String sourceName = PathUtils.stripFileExtension(srcIdmlFileName);
				// Removes a copy left by an earlier run before the fresh copy is written.
				Files.deleteIfExists(Paths.get(FilenameUtils.concat(idml2ditaDir, srcIdmlFileName)));
				LOG.info("Copying IDML file : {} to Disk ", srcIdmlFilePath);
				logBuffer.append(
						ls + "=================================================================================" + ls);
				logBuffer.append("Starting conversion for file: " + srcIdmlFilePath + ls);
				logBuffer.append(
						"=================================================================================");
				FileUtils.copyFileToDisk(srcIdmlFilePath, idmlFileNode, FilenameUtils.concat(idml2ditaDir, srcIdmlFileName));
				// The zip branch expects a file named after the zip, e.g. Book.zip must unpack to
				// idml2dita/Book/Book.idml.
				if (FILEEXTENSION_ZIP
						.equals(FilenameUtils.getExtension(FilenameUtils.concat(idml2ditaDir, srcIdmlFileName)).toLowerCase())) {
					zipFilePath = FilenameUtils.concat(idml2ditaDir, srcIdmlFileName);
					srcIdmlFolderName = PathUtils.stripFileExtension(srcIdmlFileName);
					srcIdmlFolderPath = FilenameUtils.concat(idml2ditaDir, srcIdmlFolderName);
					LOG.info("Unzip to file source location: {}, filename: {}",srcIdmlFolderPath, srcIdmlFileName);
					FileUtils
					.unZipIt(zipFilePath, srcIdmlFolderPath);
					LOG.info("IDML Folder Path: {} and IDML Filename: {}",srcIdmlFolderPath, srcIdmlFolderName+"."+FILEEXTENSION_IDML);
					File idmlObj = new File(srcIdmlFolderPath,srcIdmlFolderName+"."+FILEEXTENSION_IDML);
					if(idmlObj.exists()){
						// Points the path and name at a copy of the inner IDML in the idml2dita
						// root, so sourceIDML and the final delete below use it instead of the
						// zip.
						srcIdmlFilePath = FilenameUtils.concat(idml2ditaDir, srcIdmlFolderName+"."+FILEEXTENSION_IDML);
						srcIdmlFileName = srcIdmlFolderName+"."+FILEEXTENSION_IDML;
						Files.deleteIfExists(Paths.get(srcIdmlFilePath));
						Files.copy(Paths.get(FilenameUtils.concat(srcIdmlFolderPath,srcIdmlFolderName+"."+FILEEXTENSION_IDML)), Paths.get(srcIdmlFilePath));
						// Links is copied into Output/<folder>/Links before the unzip folder is
						// deleted, because it is uploaded only after the transforms.
						if (new File(FilenameUtils.concat(srcIdmlFolderPath,FOLDERNAME_LINKS)).exists())
							org.apache.commons.io.FileUtils.copyDirectory(new File(FilenameUtils.concat(srcIdmlFolderPath,FOLDERNAME_LINKS)), new File(FilenameUtils.concat(FilenameUtils.concat(idml2ditaOutputDir, srcIdmlFolderName),FOLDERNAME_LINKS)));
						org.apache.commons.io.FileUtils.deleteDirectory(new File(srcIdmlFolderPath));
						Files.delete(Paths.get(zipFilePath));
					    zipFileSource = true;
					}else{
						// Removes the zip, its unpacked folder and any per-source folders; the
						// status still reaches Success and outputPath is still set below.
						LOG.info("Zip file does not contain desired IDML files, hence abort the process");
						Files.delete(Paths.get(FilenameUtils.concat(idml2ditaDir, srcIdmlFileName)));
						org.apache.commons.io.FileUtils.deleteDirectory(new File(srcIdmlFolderPath));
						org.apache.commons.io.FileUtils.deleteDirectory(new File(FilenameUtils.concat(idml2ditaWorkingDir, sourceName)));
						org.apache.commons.io.FileUtils.deleteDirectory(new File(FilenameUtils.concat(idml2ditaOutputDir, sourceName)));
						org.apache.commons.io.FileUtils.deleteDirectory(new File(FilenameUtils.concat(idml2ditaTempDir, sourceName)));
						Files.deleteIfExists(Paths.get(zipFilePath));
						doTransform = false;
					}
				}
				if (doTransform) {
					LOG.debug("Files copied from Repository to Disk");
					String mapStyleFileName = idml2ditaProperties.getProperty(MAP_STYLE);
					String docTypesFileName = idml2ditaProperties.getProperty("doctypes");
					String designmapFileName = "designmap.xml";

					// These overrides point the XSLT parameters at this run's disk folders; the
					// temp dir gets a per-source subfolder.
					idml2ditaProperties.setProperty("outputDir", idml2ditaOutputDir);
					idml2ditaProperties.setProperty("workingDir", idml2ditaWorkingDir);
					idml2ditaProperties.setProperty(TEMP_DIR, FilenameUtils.concat(idml2ditaTempDir, sourceName));
					idml2ditaProperties.setProperty("mapLocation", idml2ditaConfigDir);
					// Plain string joins: the config and XSL folder fields have no trailing
					// separator, so configured file names must start with one.
					idml2ditaProperties.setProperty(MAP_STYLE, idml2ditaConfigDir + mapStyleFileName);
					idml2ditaProperties.setProperty("doctypes", idml2ditaConfigDir + docTypesFileName);
					// A per-source name for the stylesheet generated in pass three, e.g. a
					// configured "stage2.xsl" and sourceName "Book" give "/Book-stage2.xsl"; it is
					// deleted after the run.
					idml2ditaProperties.setProperty(XSL_STAGE_2,
							"/" + sourceName + "-" + idml2ditaProperties.getProperty(XSL_STAGE_2));
					LOG.debug("Temp dir location: {}", idml2ditaProperties.getProperty(TEMP_DIR));
					// The IDML is unpacked to IDML/Work/<sourceName>/, where designmap.xml is
					// expected to appear.
					String unpackDest = PathUtils.safePath(idml2ditaWorkingDir + "/" + sourceName + "/", false);
					String designmap = PathUtils.safePath(idml2ditaWorkingDir + "/" + sourceName + "/" + designmapFileName,
							false);
					String mapStyle = PathUtils.safePath(idml2ditaProperties.getProperty(MAP_STYLE), false);
					String xslStage0 = PathUtils
							.safePath(idml2ditaXslDir + idml2ditaProperties.getProperty("xslStage0"), false);
					String outStage1 = PathUtils
							.safePath(idml2ditaProperties.getProperty(TEMP_DIR) + idml2ditaProperties.getProperty("outStage1"),
									false);
					String xslStage1 = PathUtils
							.safePath(idml2ditaXslDir + idml2ditaProperties.getProperty("xslStage1"), false);
					String outStage2 = PathUtils
							.safePath(idml2ditaProperties.getProperty(TEMP_DIR) + idml2ditaProperties.getProperty("outStage2"),
									false);
					String genStage2 = PathUtils.safePath(idml2ditaXslDir + idml2ditaProperties.getProperty("genStage2"),
							false);
					String xslStage2 = PathUtils.safePath(idml2ditaXslDir + idml2ditaProperties.getProperty(XSL_STAGE_2),
							false);
					String outStage3 = PathUtils
							.safePath(idml2ditaProperties.getProperty(TEMP_DIR) + idml2ditaProperties.getProperty("outStage3"),
									false);
					String xslStage3 = PathUtils
							.safePath(idml2ditaXslDir + idml2ditaProperties.getProperty("xslStage3"), false);
					// idml2ditaOutputDir keeps the trailing separator from "Output/", so
					// sourceName can be appended directly; the map ends up at
					// Output/<sourceName>/<sourceName>.ditamap.
					String output = PathUtils.safePath(
							idml2ditaOutputDir + sourceName + "//" + sourceName + ".ditamap", false);

					// Either the copied payload or the IDML taken from the zip, both in the
					// idml2dita root.
					File sourceIDML = new File(FilenameUtils.concat(idml2ditaDir, srcIdmlFileName));
					// The unpacked designmap.xml is the input of the first pass, so unpacking has
					// to come before the transforms.
					FileUtils.unpack(sourceIDML, new File(unpackDest));
					// Order matters: designmap to out1 via stage0, out1 to out2 via stage1,
					// mapStyle to the generated stage-2 stylesheet via genStage2, out2 to out3 via
					// that stylesheet, out3 to the ditamap via stage3. Each pass reads the
					// previous output.
					TransformIDML.xslTransform(designmap, xslStage0, outStage1, idml2ditaProperties, sourceName, logBuffer);
					TransformIDML.xslTransform(outStage1, xslStage1, outStage2, idml2ditaProperties, sourceName, logBuffer);
					TransformIDML.xslTransform(mapStyle, genStage2, xslStage2, idml2ditaProperties, sourceName, logBuffer);
					TransformIDML.xslTransform(outStage2, xslStage2, outStage3, idml2ditaProperties, sourceName, logBuffer);
					TransformIDML.xslTransform(outStage3, xslStage3, output, idml2ditaProperties, sourceName, logBuffer);
					// Uploads Output/<sourceName> with createRev false, so every file goes through
					// NodeUtils.createAssetWithIdUpdateEnabled at DITA_FILE_DIR plus sourceName.
					copyDitaFilesToServer(new File(idml2ditaOutputDir + sourceName),
							idml2ditaOutputDir + sourceName, idml2ditaProperties.getProperty(DITA_FILE_DIR) + sourceName,
							resourceResolver, false, true,session);
					// This upload only happens for zips, and it is needed because
					// copyDitaFilesToServer skips everything but .dita and .ditamap files;
					// srcIdmlFolderName and sourceName come from the same payload name here.
					if(zipFileSource){
						copyLinksFolderToServer(new File(FilenameUtils.concat(FilenameUtils.concat(idml2ditaOutputDir,srcIdmlFolderName),FOLDERNAME_LINKS)), 
								FilenameUtils.concat(FilenameUtils.concat(idml2ditaOutputDir,srcIdmlFolderName),FOLDERNAME_LINKS),
								idml2ditaProperties.getProperty(DITA_FILE_DIR) + sourceName,resourceResolver,session); 
					}
					// Defaults to DITA_FILE_DIR plus "map-styles"; a per-source folder is added,
					// created as sling:Folder with a jcr:content child if missing.
					String generatedMapFilesLoc = idml2ditaProperties.getProperty("generatedMapFilesLoc",
							idml2ditaProperties.getProperty(DITA_FILE_DIR) + "map-styles");
					generatedMapFilesLoc = generatedMapFilesLoc + "/" + sourceName;
					if (!FileUtils.checkIfExists(generatedMapFilesLoc, resourceResolver)) {
						Node feedNode = JcrUtil.createPath(generatedMapFilesLoc, true, SLING_FOLDER, SLING_FOLDER,
								session, false);
						feedNode.addNode("jcr:content", "nt:unstructured");
						session.save();
					}
					// Has to run before the temp folder is deleted below, since it reads
					// temp/<sourceName>/maps.
					uploadToDirectory(resourceResolver, sourceName, generatedMapFilesLoc);
					// Only this source's folders are removed; the generated stylesheet lives in
					// the shared xsl folder, so it is deleted on its own.
					String workingDirToDel = FilenameUtils.concat(idml2ditaWorkingDir, sourceName);
					String tempDirToDel = FilenameUtils.concat(idml2ditaTempDir, sourceName);
					String outputDirToDel = FilenameUtils.concat(idml2ditaOutputDir, sourceName);
					org.apache.commons.io.FileUtils.deleteDirectory(new File(workingDirToDel));
					org.apache.commons.io.FileUtils.deleteDirectory(new File(tempDirToDel));
					org.apache.commons.io.FileUtils.deleteDirectory(new File(outputDirToDel));
					Files.delete(Paths.get(FilenameUtils.concat(idml2ditaDir, srcIdmlFileName)));
					Files.delete(Paths.get(xslStage2));
				}
				// Reached both after a full conversion and after a zip without a matching IDML.
				ConversionOutput.setNodeProperty(session, historyNodePath,
						"status", "Success", logBuffer);
				ConversionOutput.setNodeProperty(session, historyNodePath,
						"outputPath",
						idml2ditaProperties.getProperty(DITA_FILE_DIR) + sourceName, logBuffer);
			} catch (Exception e) {
				// Any exception from the steps above lands here, including a missing config or
				// source node; the message is logged, added to the log text and the status set to
				// Failed.
				LOG.error("Exception while copying files to disk :{}", e.getMessage());
				e.printStackTrace();
				logBuffer.append(ls + e);
				ConversionOutput.setNodeProperty(session, historyNodePath, "status", "Failed", logBuffer);
			} finally {
				try {
					// Runs on success and on failure, so the history node always gets the
					// collected logs and the notification is always attempted.
					String conversionLogs = logBuffer.toString();
					ConversionOutput.saveLogsToNode(conversionLogs, historyNodePath, session);
					ConversionUtils.triggerNotificationEvent(session.getNode(historyNodePath));
				} catch (RepositoryException ex) {
					LOG.error("Error triggering notification event post conversion of IDML to DITA {}", ex.getMessage());
				}
			}
		} catch (LoginException | RepositoryException e) {
			// Only failures while opening or closing the session and resolver arrive here; no
			// history node is updated.
			LOG.error("RepositoryException while creating session : {}", e.getMessage());
			e.printStackTrace();
		}
	}

	// Looks in temp/<sourceName>/maps and uploads mapStyle.xml if present, otherwise
	// mapStructure.xml; when neither exists nothing is uploaded. Both are created with ID update
	// enabled as application/xml under generatedMapFilesLoc.
	@SneakyThrows
	private void uploadToDirectory(ResourceResolver resourceResolver, String sourceName, String generatedMapFilesLoc)
			throws IOException {
		String generatedMapStyleFilename = FilenameUtils.concat(
				FilenameUtils.concat(FilenameUtils.concat(idml2ditaTempDir, sourceName), "maps"), "mapStyle.xml");
		String generatedMapStrutureFilename = FilenameUtils.concat(
				FilenameUtils.concat(FilenameUtils.concat(idml2ditaTempDir, sourceName), "maps"), "mapStructure.xml");
		if (new File(generatedMapStyleFilename).exists()) {
			try (InputStream is = new FileInputStream(new File(generatedMapStyleFilename))) {
				NodeUtils.createAssetWithIdUpdateEnabled(generatedMapFilesLoc + "/mapStyle.xml", is,
						APPLICATION_XML, true, resourceResolver);
			}
		} else if (new File(generatedMapStrutureFilename).exists()) {
			try (InputStream is = new FileInputStream(new File(generatedMapStrutureFilename))) {
				NodeUtils.createAssetWithIdUpdateEnabled(generatedMapFilesLoc + "/mapStructure.xml", is,
						APPLICATION_XML, true, resourceResolver);
			}
		}
	}

	// Uploads only the files directly inside the disk folder; subfolders are not entered. Each
	// file goes to <dstRepoPath>/topics/Links plus its path relative to diskBasePath, e.g.
	// Links/img.png gives .../Book/topics/Links/img.png, with a media type taken from the file
	// name. A failing file is logged and skipped, and the session is saved only on each 1000th
	// upload.
	@SneakyThrows
	private void copyLinksFolderToServer(File folderPathOnDisk, String diskBasePath, String dstRepoPath,
			ResourceResolver resourceResolver,Session session) throws RepositoryException {
		if(!folderPathOnDisk.exists())
			return;
		// Created as a sling:Folder chain with a jcr:content child when missing, before any asset
		// is added under it.
		String repoBasePath = dstRepoPath + "/topics/"+FOLDERNAME_LINKS;
		if (!FileUtils.checkIfExists(repoBasePath, resourceResolver)) {
			Node feedNode = JcrUtil.createPath(repoBasePath, true, SLING_FOLDER, SLING_FOLDER, session, false);
			feedNode.addNode("jcr:content", "nt:unstructured");
			session.save();
		}
		AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resourceResolver);
		if (folderPathOnDisk.isDirectory() && folderPathOnDisk.list() != null) {
			for (String childFileName : folderPathOnDisk.list()) {
				File child = new File(folderPathOnDisk, childFileName);
				if (child.isFile()) {
					// load and save file content as asset
					try (InputStream content = new FileInputStream(child.getAbsolutePath())) {
						String fullPath = child.getAbsolutePath();
						String relPath = PathUtils.getRelativePath(diskBasePath, fullPath);
						String assetPath = FilenameUtils
								.separatorsToUnix(FilenameUtils.concat(repoBasePath, relPath));
						String assetFileType = FileUtils.getMediaFileType(child.getName());
						LOG.info("File Type : {} for filename: {}", assetFileType, child.getName());
						assetMgr.createAsset(assetPath, content, assetFileType, true);
						uploadCount++;

						if (uploadCount % 1000 == 0)
							session.save();
					} catch (Exception e) {
						LOG.error("{} Failed while uploading output file {}", ls, child.getName());
					}
				}
			}
		}
	}

	// Walks the folder tree recursively and uploads only .dita and .ditamap files, keeping their
	// path relative to diskBasePath, e.g. Output/Book/topics/t1.dita with base Output/Book goes to
	// <repoBasePath>/topics/t1.dita. A failing file is logged and skipped. Only the top-level call
	// logs the header, does the final save and resets uploadCount.
	@SneakyThrows
	private void copyDitaFilesToServer(File dir, String diskBasePath, String repoBasePath,
			ResourceResolver resourceResolver, boolean createRev, boolean isTopFolder,Session session) {
		if (!dir.exists()) {
			return;
		}
		if (isTopFolder) {
			LOG.info(ls + "================================================================" + ls
					+ "UPLOADING AND VALIDATING OUTPUT FILES" + ls + "================================================================");
		}
		if (dir.isDirectory() && dir.list() != null) {
			for (String childFileName : dir.list()) {
				File child = new File(dir, childFileName);
				if (child.isFile()) {
					if (childFileName.endsWith(".dita") || childFileName.endsWith(".ditamap")) {

						try (InputStream content = new FileInputStream(child.getAbsolutePath())) {
							String fullPath = child.getAbsolutePath();
							String relPath = PathUtils.getRelativePath(diskBasePath, fullPath);
							String ditaAssetPath = FilenameUtils
									.separatorsToUnix(FilenameUtils.concat(repoBasePath, relPath));
							Resource resource = resourceResolver.getResource(ditaAssetPath);
							// With createRev true and an existing asset, a revision is created and
							// the original rendition replaced; otherwise a new asset is created
							// and counted.
							if (resource != null && createRev) {
								Asset asset = resource.adaptTo(Asset.class);
								asset.createRevision("", "");
								asset.addRendition("original", content, APPLICATION_XML);
							} else {
								NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath, content,
										APPLICATION_XML, true, resourceResolver);
								uploadCount++;
								if (uploadCount % 1000 == 0)
									session.save();
							}
							// The session is saved after every file, in addition to the every-1000
							// save above.
							session.save();
						} catch (Exception e) {
							LOG.error("{} Failed while uploading output file {}", ls, child.getName());
						}
					}
				} else {
					// call function recursively
					copyDitaFilesToServer(new File(dir, childFileName), diskBasePath, repoBasePath, resourceResolver,
							createRev, false,session);
				}
			}
		}
		if (isTopFolder) {
			try {
				session.save();
				uploadCount = 0;
			} catch (Exception e) {
				LOG.error("Error creating folder for dita files on server");
			}
		}
	}

	// Builds every disk folder used by execute under sling.home and creates any that are missing;
	// the mkdirs result is not checked.
	@Activate
	protected void activate(ComponentContext ctx) {
		slingHome = ctx.getBundleContext().getProperty("sling.home");
		idml2ditaDir = FilenameUtils.concat(slingHome, "idml2dita");
		File tempObj = new File(idml2ditaDir);
		if (!tempObj.exists())
			new File(idml2ditaDir).mkdirs();
		idml2ditaConfigDir = FilenameUtils.concat(idml2ditaDir, "config");
		tempObj = new File(idml2ditaConfigDir);
		if (!tempObj.exists())
			new File(idml2ditaConfigDir).mkdirs();
		idml2ditaXslDir = FilenameUtils.concat(idml2ditaDir, "xsl");
		tempObj = new File(idml2ditaXslDir);
		if (!tempObj.exists())
			new File(idml2ditaXslDir).mkdirs();
		idml2ditaTempDir = FilenameUtils.concat(idml2ditaDir, "temp");
		tempObj = new File(idml2ditaTempDir);
		if (!tempObj.exists())
			new File(idml2ditaTempDir).mkdirs();
		// Nested folder idml2dita/IDML/Work, which holds the unpacked IDML per source.
		idml2ditaWorkingDir = FilenameUtils.concat(idml2ditaDir, FilenameUtils.concat("IDML", "Work"));
		tempObj = new File(idml2ditaWorkingDir);
		if (!tempObj.exists())
			new File(idml2ditaWorkingDir).mkdirs();
		// The trailing separator in "Output/" is kept in the field, which the string joins in
		// execute rely on.
		idml2ditaOutputDir = FilenameUtils.concat(idml2ditaDir, "Output/");
		tempObj = new File(idml2ditaOutputDir);
		if (!tempObj.exists())
			new File(idml2ditaOutputDir).mkdirs();
	}

	// Sets the repository reference used to open the session.
	@SuppressWarnings("deprecation")
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	@SuppressWarnings("deprecation")
	protected void unbindRepository(SlingRepository repository) {
		// Clears the reference only when the instance being removed is the one held, so a newer
		// binding is kept.
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	// Sets the factory from which the service-user resolver is opened.
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		// Same check as unbindRepository: only the held factory is cleared.
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	// Sets the factory that provides the asset manager used for the Links upload.
	protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
		this.assetManagerFactory = assetManagerFactory;
	}

	protected void unbindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
		// Same check: only the held asset manager factory is cleared.
		if (this.assetManagerFactory == assetManagerFactory) {
			this.assetManagerFactory = null;
		}
	}
}
