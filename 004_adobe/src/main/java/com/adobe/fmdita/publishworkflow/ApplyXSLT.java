/*
 * Converts one HTML asset, named by the workflow payload, into a DITA topic asset. execute picks
 * the source folder, destination folder and revision flag from the workflow metadata, or else from
 * the configured folder lists. It loads a preprocess and an h2d stylesheet from the repository and
 * runs the original rendition through both in turn. It then validates the result and stores it as
 * a new asset or a new revision. Status, collected logs and validation results are written to a
 * history node, and a notification follows. The folder lists and paths are instance fields
 * rewritten on each run, and execute is synchronized so runs on one instance do not interleave
 * over them.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.conversionutils.ConversionUtils;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component
@Service
@Properties({ @Property(name = "service.description", value = "Apply h2d XSL Transformation"),
		@Property(name = "service.vendor", value = "Adobe"),
		@Property(name = "process.label", value = "Apply h2d XSL Transformation") })

public class ApplyXSLT implements WorkflowProcess {

	/** The logger. */
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	// Parallel lists: entry i of inputDirs, outputDirs and createRevs together describe one
	// configured conversion. getPaths replaces them on each run.
	List<String> inputDirs = new ArrayList<String>();
	List<String> outputDirs = new ArrayList<String>();
	List<String> createRevs = new ArrayList<String>();
	// Default only; execute overwrites it and H2D_DESTPATH from metadata or configuration before
	// they are read.
	String H2D_SRCPATH = "/content/dam/htmlFiles";

	String H2D_DESTPATH = "/content/dam/html2dita";
	private static final String PREPROCESS_XSL = "/libs/fmdita/html2dita/preprocess.xsl";
	private static final String H2D_XSL = "/libs/fmdita/html2dita/h2d.xsl";
	private static final String DITA_FILE_EXTN = ".dita";
	// Separator used to join entries in the conversion log buffer.
	String ls = System.getProperty("line.separator");
	Map<String, String> IO_Map = new HashMap<>();

	@Reference
	protected SlingRepository repository;

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	ConfigManagerUtil cfgMgr;

	@Reference
	protected PublishThreadManager publishThreadManager;

	// Property on the history node set to Active, Success or Failed as the run progresses.
	public static final String STATUS = "status";
	// Suffix that turns an asset or file path into the node holding its jcr:data binary.
	public static final String JCR_CONTENT = "/jcr:content";

	@Override
	@SneakyThrows
	public synchronized void execute(WorkItem item, WorkflowSession workflowSession, MetaDataMap metaDataMap)
			throws WorkflowException {

		WorkflowData workflowData = item.getWorkflowData();
		String payLoadPath = workflowData.getPayload().toString();
		// Last path segment, used only in the failure log; for example
		// "/content/dam/htmlFiles/a/b.html" gives "b.html".
		String fileName = payLoadPath.substring(payLoadPath.lastIndexOf("/") + 1);
		inputDirs = new ArrayList<>();
		outputDirs = new ArrayList<>();
		createRevs = new ArrayList<>();

		InputStream preprocessIn = null;
		InputStream h2dIn = null;
		TransformationLogListener preProcessList = new TransformationLogListener();
		TransformationLogListener h2dList = new TransformationLogListener();
		// Gathers errors, transformer messages and validation results; the finally block saves it
		// to the history node.
		StringBuffer logBuffer = new StringBuffer("");
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss:SSS");

		MetaDataMap metadataMap = workflowData.getMetaDataMap();
		// Every status, output path and log write in this run targets this node.
		String historyNodePath = metadataMap.get("ConversionOutputHistory", String.class);
		// Stays empty unless validation runs. The finally block then fails to parse it as a JSON
		// array, so only a debug log is written for the validation result.
		String errorString = "";
		// Session and resolver both use the service user and close once the inner finally has run.
		// A login or repository failure here skips all status writes.
		try (ClosableState closableState = new ClosableState("fmdita-serviceuser", repository, null)) {
			try (ClosableResolver resolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
				Session session = closableState.getSession();
				try {
					ResourceResolver resourceResolver = resolver.getResolver();
					// Marks the run as started before any conversion work.
					ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Active", logBuffer);
					Date resultdate = new Date(System.currentTimeMillis());
					log.info("HTML to dita :starting workflow for {}, {}", payLoadPath, sdf.format(resultdate));
					getPaths(resourceResolver);

					// Computed before the metadata check so the configuration fallback can use it.
					int configIdx = sourceDirIdx(payLoadPath);
					H2D_SRCPATH = metadataMap.get("sourcePath", String.class);
					H2D_DESTPATH = metadataMap.get("destPath", String.class);
					Boolean createRev = metadataMap.get("createRev", Boolean.class);
					// Metadata wins only when all three values are present; otherwise all three
					// come from the first configured entry whose input folder prefixes the
					// payload. With no match the method returns and status stays Active, though
					// the finally block still saves logs and notifies.
					if (H2D_SRCPATH == null || H2D_DESTPATH == null || createRev == null) {
						if (configIdx == -1)
							return;
						H2D_SRCPATH = inputDirs.get(configIdx);
						H2D_DESTPATH = outputDirs.get(configIdx);
						// Only the exact string "true" enables revisions.
						createRev = createRevs.get(configIdx).equals("true") ? true : false;
					}

					// Read the preprocess Xsl
					Node node = session.getNode(PREPROCESS_XSL + JCR_CONTENT);
					preprocessIn = node.getProperty("jcr:data").getBinary().getStream();

					// Read the h2d xsl
					Node h2dNode = session.getNode(H2D_XSL + JCR_CONTENT);
					h2dIn = h2dNode.getProperty("jcr:data").getBinary().getStream();

					EnterpriseConfiguration entConfig = new EnterpriseConfiguration();
					// The Saxon enterprise configuration is activated before the factory is built
					// on it.
					ActivateSaxon.activate(entConfig);
					TransformerFactory factory = new EnterpriseTransformerFactory(entConfig);
					// Stylesheet imports and includes resolve hrefs as repository paths plus
					// /jcr:content, using this run's session. A missing node logs a warning and
					// yields a source with a null stream.
					factory.setURIResolver((href, base) -> {
						InputStream h2dExtendedIn = null;
						try {
							Node h2dExtendedNode = session.getNode(href + JCR_CONTENT);
							h2dExtendedIn = h2dExtendedNode.getProperty("jcr:data").getBinary()
									.getStream();
						} catch (PathNotFoundException pathError) {
							log.warn("Error: PathNotFoundException :: ", pathError);
						} catch (RepositoryException repoError) {
							log.warn("Error: RepositoryException :: ", repoError);
						}
						return new StreamSource(h2dExtendedIn);
					});

					// Create the preprocess and h2d transformers
					Transformer preProcessTranformer = factory.newTemplates(new StreamSource(preprocessIn))
							.newTransformer();
					// The h2d stylesheet is given the topic info type and empty style and
					// condition maps.
					Transformer h2dTranformer = factory.newTemplates(new StreamSource(h2dIn)).newTransformer();
					h2dTranformer.setParameter("infotype", "topic");
					h2dTranformer.setParameter("style2attrMap", new HashMap<String, String>());
					h2dTranformer.setParameter("condMap", new HashMap<String, String>());

					// attach the loggers to the transformers
					attachListeners(preProcessTranformer, preProcessList);
					// Each transformer gets its own listener so the finally block can append their
					// logs separately.
					attachListeners(h2dTranformer, h2dList);

					// Get the node and create the input stream for it

					Node fileNode = session.getNode(payLoadPath);
					// The HTML is read from the asset's original rendition.
					Node contentNode = fileNode.getNode("jcr:content/renditions/original/jcr:content");
					if (contentNode == null)
						throw new ApplicationException("Unable to get binary stream for " + node.getPath());

					// Read the XML and convert it to DITA
					InputStream content = contentNode.getProperty("jcr:data").getBinary().getStream();
					byte[] bytes = IOUtils.toByteArray(content);
					// Apply transformation after changing classloader.
					String tempXML = applyTransformation(bytes, preProcessTranformer, logBuffer);
					tempXML = applyTransformation(tempXML.getBytes(StandardCharsets.UTF_8), h2dTranformer, logBuffer);
					String relPath = PathUtils.getRelativePath(H2D_SRCPATH, payLoadPath);
					relPath = FilenameUtils.separatorsToUnix(relPath);
					// Swaps the extension; "guide/intro.html" becomes "guide/intro.dita". A path
					// with no dot is kept unchanged.
					int index = relPath.lastIndexOf('.');
					if (index != -1)
						relPath = relPath.substring(0, index) + DITA_FILE_EXTN;
					// For example, destination "/content/dam/html2dita" and "guide/intro.dita"
					// give "/content/dam/html2dita/guide/intro.dita".
					String ditaAssetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(H2D_DESTPATH, relPath));
					ValidateHandler handler = new ValidateHandler(true, true, false);
					// Validation errors go to the handler, which returns them as a JSON array
					// string read in the finally block.
					parseXML(tempXML, handler);
					errorString = handler.getMessage();
					// An existing resource here, together with createRev, makes processResource
					// add a revision instead of creating the asset.
					Resource resource = resourceResolver.getResource(ditaAssetPath);
					processResource(resourceResolver, createRev, tempXML, ditaAssetPath, resource);
					ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Success", logBuffer);
					ConversionOutput.setNodeProperty(session, historyNodePath, "outputPath", ditaAssetPath, logBuffer);

				} catch (Exception error) {
					log.warn("Error: Failed to generate dita files for: {}", fileName, error);
					logBuffer.append(error + ls);
					ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Failed", logBuffer);
				} finally {
					try {
						// Listener logs come first, then a banner, then one line per validation
						// entry in the form "type at line L, column C : message". An empty array
						// reports success.
						getListenersLogs(preProcessList, logBuffer);
						getListenersLogs(h2dList, logBuffer);
						logBuffer.append(ls + "================================================================" + ls
								+ "VALIDATION RESULTS FOR OUTPUT FILE" + ls
								+ "================================================================");
						try {
							JSONArray jsonarray = new JSONArray(errorString);
							if (jsonarray.length() != 0) {
								logBuffer.append(ls + "Validation Failed.");
								for (int i = 0; i < jsonarray.length(); i++) {
									JSONObject jsonobject = jsonarray.getJSONObject(i);
									logBuffer.append(ls + "\t\t" + jsonobject.getString("type") + " at line "
											+ jsonobject.getInt("line") + ", column " + jsonobject.getInt("column")
											+ " : " + jsonobject.getString("message"));
								}
							} else {
								logBuffer.append(ls + "Validation Successful.");
							}
						} catch (JSONException jsonError) {
							log.debug("Failed to validate the output", jsonError);
						}
						String conversionLogs = logBuffer.toString();
						// Logs are saved before the notification so listeners see the final
						// history node; repository errors here are only logged.
						ConversionOutput.saveLogsToNode(conversionLogs, historyNodePath, session);
						ConversionUtils.triggerNotificationEvent(session.getNode(historyNodePath));
					} catch (RepositoryException notifyError) {
						log.warn("Error: triggering notification event post conversion of HTML to DITA", notifyError);
					}
				}
			}
		} catch (LoginException | RepositoryException sessionError) {
			log.warn("Error: Exception while creating session : ", sessionError);
		}
	}

	// Parses the output with the default profile's SAX parser; problems are reported to the
	// handler, not returned.
	private void parseXML(String tempXML, ValidateHandler handler)
			throws SAXException, ParserConfigurationException, IOException {
		SaxParser parser = ProfileService.DEFAULT_PROFILE.schema.getSaxParser();
		parser.setErrorHandler(handler);
		parser.parse(new InputSource(new StringReader(tempXML)));
	}

	// With an existing asset and createRev true, a revision is taken before the original rendition
	// is replaced. Otherwise the XML is written through NodeUtils.createAssetWithIdUpdateEnabled
	// with its flag set to true. createRev is never null when execute calls this.
	private void processResource(ResourceResolver resourceResolver, Boolean createRev, String tempXML,
			String ditaAssetPath, Resource resource) throws Exception {
		if (resource != null && createRev) {
			Asset asset = resource.adaptTo(Asset.class);
			asset.createRevision("", "");
			asset.addRendition("original", new ByteArrayInputStream(tempXML.getBytes(StandardCharsets.UTF_8)),
					"application/dita+xml");
		} else {
			NodeUtils.createAssetWithIdUpdateEnabled(ditaAssetPath,
					new ByteArrayInputStream(tempXML.getBytes(StandardCharsets.UTF_8)), "application/dita+xml", true,
					resourceResolver);
		}
	}

	private void attachListeners(Transformer transformer, TransformationLogListener transLogList) {
		transLogList.attachErrorListener(transformer);
		transLogList.attachMsgListener(transformer);
	}

	// Error listener output is appended before message listener output.
	private void getListenersLogs(TransformationLogListener transLogList, StringBuffer strBuf) {
		strBuf.append(transLogList.getErrorListenerLogs());
		strBuf.append(transLogList.getMsgListenerLogs());
	}

	// Plain string prefix test, first match wins. "/content/dam/a" also matches
	// "/content/dam/ab/x.html", so list order decides overlaps.
	private int sourceDirIdx(String payLoadPath) {
		for (int i = 0; i < inputDirs.size(); i++) {
			String sourceDir = inputDirs.get(i);
			if (payLoadPath.startsWith(sourceDir)) {
				return i;
			}
		}

		return -1;
	}

	private void getPaths(ResourceResolver resourceResolver) {

		// The fields now reference the lists held in ConversionConfigs.htmlConfigs, cast unchecked
		// to string lists.
		this.inputDirs = (List<String>) ConversionConfigs.htmlConfigs.get("inputDirs");
		this.outputDirs = (List<String>) ConversionConfigs.htmlConfigs.get("outputDirs");
		this.createRevs = (List<String>) ConversionConfigs.htmlConfigs.get("createRevs");

	}

	/**
	 * Load the passed byte[] as a DOM Document and apply the passed transformation
	 * over it.
	 *
	 * @param inBuff
	 *            the in buff
	 * @param transformer
	 *            the transformer to apply
	 * @param logBuffer
	 *            the log buffer
	 * @return the transformed XML, or an empty string on failure
	 */
	@SneakyThrows
	private String applyTransformation(byte[] inBuff, Transformer transformer, StringBuffer logBuffer) {
		// The context class loader is switched to the transformer's own for the parse and
		// transform, then restored in finally even on failure. Errors are not thrown: they are
		// logged, appended to logBuffer and turned into an empty result.
		ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(transformer.getClass().getClassLoader());
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(inBuff)) {
			Document xmlDom = loadDom(inputStream);

			// move any non-li element children of an ol tag into the preceding li
			rectifyLists(xmlDom);

			// apply the transformation over the DOM
			Source source = new DOMSource(xmlDom);
			StringWriter outWriter = new StringWriter();
			StreamResult result = new StreamResult(outWriter);
			transformer.transform(source, result);
			StringBuffer sb = outWriter.getBuffer();
			return sb.toString();
		} catch (Exception error) {
			log.warn("Error: ", error);
			logBuffer.append(error + ls);
			return "";
		} finally {
			Thread.currentThread().setContextClassLoader(contextClassLoader);
		}
	}

	// Moves stray elements in an ordered list into the li before them. For example,
	// <ol><li>A</li><p>B</p><li>C</li></ol> puts p inside the first li. Elements before the first
	// li and non-element children stay where they are. The ol list is live, so nested ol elements
	// are also visited after moves.
	private void rectifyLists(Document xmlDom) {
		NodeList listElements = xmlDom.getElementsByTagName("ol");
		for (int i = 0; i < listElements.getLength(); i++) {
			org.w3c.dom.Node listElement = listElements.item(i);
			NodeList childElems = listElement.getChildNodes();
			org.w3c.dom.Node prevLi = null;
			for (int j = 0; j < childElems.getLength(); j++) {
				org.w3c.dom.Node childElem = childElems.item(j);
				short nodeType = childElem.getNodeType();
				if (nodeType == org.w3c.dom.Node.ELEMENT_NODE) {
					if ("li".equals(childElem.getNodeName())) {
						prevLi = childElem;
					} else if (prevLi != null) {
						listElement.removeChild(childElem);
						prevLi.appendChild(childElem);
						// the live child list shrank, so revisit the same index
						j--;
					}
				}
			}
		}
	}

	/**
	 * Parses the given UTF-8 XML stream into a DOM document.
	 *
	 * @param in
	 *            the input stream
	 * @return the document
	 * @throws ApplicationException
	 */
	private Document loadDom(InputStream in) throws ApplicationException {
		// A character stream is used, so the bytes are always decoded as UTF-8, whatever encoding
		// the XML declaration names.
		try {
			InputSource xmlInput = new InputSource(new InputStreamReader(in, StandardCharsets.UTF_8));

			// External entities, external DTD loading and XInclude are off, and secure processing
			// is on. Namespace awareness is enabled for the transformers.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbFactory.setXIncludeAware(false);
			dbFactory.setExpandEntityReferences(false);
			dbFactory.setNamespaceAware(true);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			return builder.parse(xmlInput);

		} catch (Exception parseError) {
			// Any parse or setup failure is wrapped, so callers handle a single exception type.
			throw new ApplicationException("Failed to load Dom", parseError);
		}
	}

	protected void bindRepository(SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(SlingRepository repository) {
		// Clears the reference only if the departing service is the bound one, so a replacement
		// bound first is kept. The other unbind methods follow the same rule.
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

}
