/*
 * Converts one DocBook payload in the asset repository into a DITA topic, or copies a companion
 * asset, as a workflow step. execute loads the source-to-destination mappings from a repository
 * XML file into parallel lists, picks the entry whose source folder prefixes the payload, and
 * branches on the file extension. Topics go through an XSLT stylesheet copied to disk, are checked
 * against the default schema, and are written as a new asset or as a new revision. Status,
 * transformation messages and validation results are written to the conversion history node named
 * in the workflow metadata.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.aem.guides.common.SAXParserProvider;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.W2dPathParser;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.servlets.ValidateHandler;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Component
@Service
@Properties({ @Property(name = "service.description", value = "Convert Docbook To Dita"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "Convert Docbook To Dita") })
public class ConvertDocbookToDita implements WorkflowProcess {

	// Property name on the history node that moves from Active to Success or Failed during a run.
	public static final String STATUS = "status";
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	// Parent folder for the temporary on-disk copy of the stylesheets; it is set in activate, so
	// it is null until the component is activated.
	String slingHome;
	// These five lists are read by the same index, so entry i of each must describe the same
	// mapping; execute empties them and getPaths refills them on every run.
	List<String> inputDirs = new ArrayList<String>();
	List<String> outputDirs = new ArrayList<String>();
	List<String> inputExtsAll = new ArrayList<String>();
	List<String> assetExtsAll = new ArrayList<String>();
	List<String> createRevs = new ArrayList<String>();

	// These defaults only last until a run finds a matching mapping, which replaces both the
	// source and destination paths.
	String Doc2D_SRCPATH = "/content/dam/docbooks";
	String Doc2D_DESTPATH = "/content/dam/doc2dita";
	String Doc2D_XSL_Folder = "/libs/fmdita/doc2dita";
	// The stylesheet must lie under the XSL folder, because its on-disk location is rebuilt from
	// its path relative to that folder.
	String Doc2D_XSL_path = "/libs/fmdita/doc2dita/db2dita/docbook2dita.xsl";
	// Extensions of the chosen mapping only, rebuilt on each run by splitting the comma-separated
	// entry.
	List<String> inputExts = new ArrayList<String>();
	List<String> assetExts = new ArrayList<String>();

	private static final String DITA_FILE_EXTN = ".dita";

	// Relative path, so the resolver looks it up along its search paths.
	private static final String doc2d_IO_XmlPath = "fmdita/config/doc2dita_io.xml";
	
	@Reference
	protected SlingRepository repository;

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	ConfigManagerUtil cfgMgr;

	@Reference
	protected PublishThreadManager publishThreadManager;

	@Reference
	AssetMgrFacadeFactory assetManagerFactory;

	@Activate
	protected void activate(final ComponentContext ctx) {
		// Read once at activation; an unset property leaves the temporary XSL folder without a
		// home.
		slingHome = ctx.getBundleContext().getProperty("sling.home");
	}

	@SneakyThrows
	// one run at a time: the runs share the settings lists that execute rebuilds
	public synchronized void execute(WorkItem item, WorkflowSession workflowSession, MetaDataMap processArguments)
			throws WorkflowException {
		WorkflowData workflowData = item.getWorkflowData();
		String payLoadPath = workflowData.getPayload().toString();
		String fileName = payLoadPath.substring(payLoadPath.lastIndexOf("/") + 1);
		inputDirs = new ArrayList<String>();
		outputDirs = new ArrayList<String>();
		inputExtsAll = new ArrayList<String>();
		assetExtsAll = new ArrayList<String>();
		createRevs = new ArrayList<String>();

		String xslFolder = null;

		// Only used to timestamp the start-of-run log line.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss:SSS");
		MetaDataMap metaDataMap = workflowData.getMetaDataMap();
		// Every status, outputPath and log write in this run targets this node path.
		String historyNodePath = metaDataMap.get("ConversionOutputHistory", String.class);
		TransformationLogListener transformationLog = new TransformationLogListener();
		StringBuffer logBuffer = new StringBuffer("");
		String errorString = "";
		String lineSeparator = System.getProperty("line.separator");

		// All three are closed in reverse order when the block exits; the second resolver is kept
		// for writing the output asset.
		try (ClosableState state = new ClosableState("fmdita-serviceuser", repository, null);
				ClosableResolver closeableResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");
				ClosableResolver closeableResolver1 = new ClosableResolver(resolverFactory,
						"fmdita-serviceuser")) {

			Session session = state.getSession();

			try {
				try (StringWriter outWriter = new StringWriter()) {
					// Marked Active first, so a run that ends early leaves Active in place; it is
					// never overwritten with Success or Failed.
					ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Active",
							logBuffer);

					Date resultdate = new Date(System.currentTimeMillis());
					log.info("Word to dita :starting workflow for {}, {}", payLoadPath, sdf.format(resultdate));

					ResourceResolver rr = closeableResolver.getResolver();
					AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(rr);
					
					inputExts = new ArrayList<String>();
					assetExts = new ArrayList<String>();
					getPaths(rr);
					// Returning here still runs the finally block, which appends the
					// transformation log and the validation header and saves them. With
					// errorString still empty, new JSONArray("") throws and only a debug line is
					// logged.
					int configIdx = sourceDirIdx(payLoadPath);
					if (configIdx == -1) {
						return;
					}
					Doc2D_SRCPATH = inputDirs.get(configIdx);
					Doc2D_DESTPATH = outputDirs.get(configIdx);
					// Entries are compared exactly, with no trimming: "xml,docbook" gives
					// ["xml","docbook"], while "xml, docbook" gives " docbook", which never
					// matches "docbook".
					inputExts = new ArrayList<String>(Arrays.asList(inputExtsAll.get(configIdx).split(",")));
					assetExts = new ArrayList<String>(Arrays.asList(assetExtsAll.get(configIdx).split(",")));
					// Case-sensitive, so only the exact string "true" turns on revisions.
					boolean createRev = createRevs.get(configIdx).equals("true");

					// Extension without the dot: ".../book.xml" gives "xml"; a payload without a
					// dot yields its whole path, which matches no list.
					String ext = payLoadPath.substring(payLoadPath.lastIndexOf(".") + 1);
					
					Node fileNode = session.getNode(payLoadPath);
//====================================================================Assets===========================================================================
					if (assetExts.contains(ext)) {
						try {
							// The part of the path below the source root is re-rooted under the
							// destination, so sub-folders are kept.
							String relPath = PathUtils.getRelativePath(Doc2D_SRCPATH, fileNode.getPath());
							String ditaAssetPath = FilenameUtils
									.separatorsToUnix(FilenameUtils.concat(Doc2D_DESTPATH, relPath));
	
							Node contentNode = null;
							contentNode = fileNode.getNode("jcr:content/renditions/original/jcr:content");
							InputStream content = contentNode.getProperty("jcr:data").getBinary()
									.getStream();
							// Chosen from the file name's suffix; anything unrecognised is stored
							// as image/png.
							String imageType = getImageMimeType(fileName);
							assetMgr.createAsset(ditaAssetPath, content, imageType, true);
						} catch (Exception e) {
							// A failed copy is only logged; the status is not changed, and the run
							// still counts as ending normally.
							log.warn("Error: Failed to copy asset: ", e);
						}
					} 
//=============================================================Main File Transform====================================================================
					else if (inputExts.contains(ext)) {
						// The stylesheets are copied to disk so that a file-based StreamSource can
						// resolve the stylesheet's relative imports against real paths. The folder
						// is deleted again in the finally block.
						xslFolder = FilenameUtils.concat(slingHome, "dbdita");
						FileUtils.copyDirToDisk(Doc2D_XSL_Folder, session.getNode(Doc2D_XSL_Folder), xslFolder);
						String xslRelPath = PathUtils.getRelativePath(Doc2D_XSL_Folder, Doc2D_XSL_path);
						String xslPath = FilenameUtils.concat(xslFolder, xslRelPath);
						Source xsl = new StreamSource(new File(xslPath));
						EnterpriseConfiguration entConfig = new EnterpriseConfiguration();
						ActivateSaxon.activate(entConfig);
						TransformerFactory factory = new EnterpriseTransformerFactory(entConfig);
						Transformer transformer = factory.newTransformer(xsl);
						
						// Messages collected here are appended to the history log in the finally
						// block, whether or not the transform succeeds.
						transformationLog.attachErrorListener(transformer);

						InputStream content = null;

						Node contentNode = fileNode.getNode("jcr:content/renditions/original/jcr:content");
						if (contentNode != null)
							content = contentNode.getProperty("jcr:data").getBinary().getStream();
						else
							throw new ApplicationException(
									"Unable to get binary stream for " + fileNode.getPath());
						
						// The document is read through the restricted parser built in
						// createDocumentSource, not the transformer's own parser.
						Source source = createDocumentSource(new InputSource(content));
						StreamResult result = new StreamResult(outWriter);
						applyTransformation(source, result, transformer);

						StringBuffer sb = outWriter.getBuffer();
						String finalstring = sb.toString();

						String relPath = PathUtils.getRelativePath(Doc2D_SRCPATH, payLoadPath);
						relPath = FilenameUtils.separatorsToUnix(relPath);
						// Swaps the last extension for .dita: "ch1/book.xml" becomes
						// "ch1/book.dita".
						int index = relPath.lastIndexOf('.');
						if (index != -1)
							relPath = relPath.substring(0, index) + DITA_FILE_EXTN;
						String ditaAssetPath = FilenameUtils
								.separatorsToUnix(FilenameUtils.concat(Doc2D_DESTPATH, relPath));

						ResourceResolver savedRR = closeableResolver1.getResolver();
						Resource res = savedRR.getResource(ditaAssetPath);
						
						// The output is parsed against the default profile schema before it is
						// saved. The handler's message is a JSON array of issues with type, line,
						// column and message, which the finally block formats. Any issues it
						// reports do not stop the save.
						SaxParser parser = ProfileService.DEFAULT_PROFILE.schema.getSaxParser();
						ValidateHandler handler = new ValidateHandler(true,
								true, false);
						parser.setErrorHandler(handler);
						parser.parse(new InputSource(new StringReader(finalstring)));
						errorString = handler.getMessage();

						// A new asset is written when nothing exists at the target or revisions
						// are off. Otherwise the existing asset gets a revision first, and then
						// its original rendition is replaced with the new output.
						if (res == null || !createRev) {
							NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath,
									new ByteArrayInputStream(finalstring.getBytes("UTF-8")),
									"application/dita+xml", true, savedRR);
						} else {
							Asset asset = res.adaptTo(Asset.class);
							asset.createRevision("", "");
							asset.addRendition("original",
									new ByteArrayInputStream(finalstring.getBytes("UTF-8")),
									"application/dita+xml");
						}
						ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Success", logBuffer);
						ConversionOutput.setNodeProperty(session, historyNodePath, "outputPath", ditaAssetPath, logBuffer);
					}
				} catch (Exception e) {
					log.error("Error: Failed to apply xsl transformation for:{} ", fileName, e);
					logBuffer.append("Failed to apply xsl transformation ");
					ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Failed", logBuffer);
				}
			} finally {
				// The transformation log is appended first, then the validation header; the order
				// fixes the layout of the saved log.
				logBuffer.append(transformationLog.getMsgListenerLogs());	
				logBuffer.append(lineSeparator + "================================================================"
						+ lineSeparator + "VALIDATION RESULTS FOR OUTPUT FILE" + lineSeparator
						+ "================================================================");

				try {
					// errorString is only filled when validation ran. Asset copies, skipped
					// payloads and runs that failed before validation reach the catch, so their
					// saved log has the header but no verdict.
					JSONArray jsonarray = new JSONArray(errorString);
					if (jsonarray.length() != 0) {
						logBuffer.append(lineSeparator + "Validation Failed.");
						for (int i = 0; i < jsonarray.length(); i++) {
							JSONObject jsonobject = jsonarray.getJSONObject(i);
							logBuffer.append(lineSeparator + "\t\t" + jsonobject.getString("type") + " at " + "line " + jsonobject.getInt("line") + ", "
									+ "column " + jsonobject.getInt("column") + " : " + jsonobject.getString("message"));
						}
					} else {
						logBuffer.append(lineSeparator + "Validation Successful.");
					}
				} catch (JSONException ex) {
					log.debug("Failed to validate the output", ex);
				}

				ConversionOutput.saveLogsToNode(logBuffer.toString(), historyNodePath, session);

				// xslFolder is only set on the transform branch, so the cleanup is skipped for
				// asset copies; a delete failure is logged and does not fail the run.
				if (xslFolder != null) {
					File tempObj = new File(xslFolder);
					if (tempObj.exists()) {
						try {
							org.apache.commons.io.FileUtils.deleteDirectory(tempObj);
						} catch (Exception e2) {
							log.warn("Exception : {}", e2.getMessage());
						}
					}
				}
			}
			
		} catch (LoginException | RepositoryException e3) {
			// Login and repository failures that reach this level, such as from opening the
			// service session or the resolvers, are only logged, with no status written.
			log.warn("Error: Failed to create a session ", e3);
		}
	}
	
	   // Runs the transform with the thread's context class loader set to the one that loaded the
	   // transformer's class. The finally block restores the caller's loader even when the
	   // transform throws. Every exception is rewrapped as ApplicationException, so execute's
	   // generic catch marks the run Failed.
	   private void applyTransformation(Source source, StreamResult result, Transformer transformer)
			               throws ApplicationException {

				                ClassLoader originContextCl = Thread.currentThread().getContextClassLoader();

				                Thread.currentThread().setContextClassLoader(transformer.getClass().getClassLoader());

				                try {

							               transformer.transform(source, result);

							              } catch (Exception e) {

										                  throw new ApplicationException("Failed to apply transformation", e);

										              }

				    finally {

					                Thread.currentThread().setContextClassLoader(originContextCl);

					            }

				    }
	// Pairs a namespace-aware XMLReader with the input in a SAXSource, so the transformer parses
	// with this reader and its settings.
	static Source createDocumentSource(InputSource input)
			throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// External general entities, external parameter entities and external DTD loading are all
		// switched off, so the input is parsed only from its own bytes. Namespace
		// awareness is turned on so the stylesheet can match namespaced element names.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		return new SAXSource(reader, input);
	}

	// Returns the index of the first configured source folder that prefixes the payload, in
	// configuration order, or -1 when none does. With ["/content/dam/docbooks",
	// "/content/dam/docbooks/legacy"], a payload under legacy still gives 0.
	private int sourceDirIdx(String payLoadPath) {
		for (int i = 0; i < inputDirs.size(); i++) {
			String sourceDir = inputDirs.get(i);
			if (payLoadPath.startsWith(sourceDir)) {
				return i;
			}
		}

		return -1;
	}
	
	// Fills the shared lists by parsing the I/O mapping file with W2dPathParser. Two further fresh
	// lists go to the parser and are not kept. Any failure is only logged. If it fails before
	// parsing, the lists stay empty, sourceDirIdx returns -1, and execute returns.
	private void getPaths(ResourceResolver resourceResolver) {
		InputStream is = null;
		try {
			Resource res = resourceResolver.getResource(doc2d_IO_XmlPath);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");
			is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();
			SAXParserFactory parserFactory = SAXParserProvider.newInstance();
			SAXParser parser = parserFactory.newSAXParser();
			// The argument order must match W2dPathParser's parameters, or mappings land in the
			// wrong lists and the index pairing in execute breaks.
			W2dPathParser handler = new W2dPathParser(inputDirs, outputDirs, createRevs, new ArrayList<String>(),
					new ArrayList<String>(), inputExtsAll, assetExtsAll);
			parser.parse(is, handler);
		} catch (Exception e) {
			log.error("Failed to initialize html2dita IO map", e);
		}
	}
	
	/**
	 * @param name
	 * @return the mime type based on file extension of the image.
	 */
	private static String getImageMimeType(String name) {
		// Suffix checks are case-sensitive, so "photo.JPG" falls through to image/png; both .eps
		// and .ai map to application/postscript.
		if (name.endsWith(".jpg")) {
			return "image/jpg";
		} else if (name.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (name.endsWith(".bmp")) {
			return "image/bmp";
		} else if (name.endsWith(".svg")) {
			return "image/svg+xml";
		} else if (name.endsWith(".ico")) {
			return "image/x-icon";
		} else if (name.endsWith(".gif")) {
			return "image/gif";
		} else if (name.endsWith(".eps")) {
			return "application/postscript";
		} else if (name.endsWith(".ai")) {
			return "application/postscript";
		}
		return "image/png";
	}

	// Bind and unbind methods let the component framework set or replace the referenced services.
	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	// The field is only cleared when it still holds the instance being unbound, so a late unbind
	// of a replaced service does not wipe its successor.
	protected void unbindRepository(SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}

	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
		this.resolverFactory = resolverFactory;
	}

	protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
		if (this.resolverFactory == resolverFactory) {
			this.resolverFactory = null;
		}
	}

	protected void bindCfgMgr(ConfigManagerUtil cfgMgr) {
		this.cfgMgr = cfgMgr;
	}

	protected void unbindCfgMgr(ConfigManagerUtil cfgMgr) {
		if (this.cfgMgr == cfgMgr) {
			this.cfgMgr = null;
		}
	}

	protected void bindPublishThreadManager(PublishThreadManager publishThreadManager) {
		this.publishThreadManager = publishThreadManager;
	}

	protected void unbindPublishThreadManager(PublishThreadManager publishThreadManager) {
		if (this.publishThreadManager == publishThreadManager) {
			this.publishThreadManager = null;
		}
	}

	protected void bindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
		this.assetManagerFactory = assetManagerFactory;
	}

	protected void unbindAssetManagerFactory(AssetMgrFacadeFactory assetManagerFactory) {
		if (this.assetManagerFactory == assetManagerFactory) {
			this.assetManagerFactory = null;
		}
	}
}
