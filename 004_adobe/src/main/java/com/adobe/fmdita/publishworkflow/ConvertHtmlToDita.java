/*
 * Converts the HTML found under a workflow payload into DITA topics and a DITA map, then stores
 * the results under a DAM path, running as a workflow process step. activate prepares a disk work
 * area and copies XHTML DTDs, entity files and a catalog from the repository, so that HTML parsing
 * can resolve them locally. execute copies the HTML (a folder tree or a zip) into a per-run temp
 * folder and runs each page through a chain of XSLT stylesheets loaded from the repository. Index
 * pages become a map, images are uploaded as assets, INSET_FILE_ outputs are added to the map, and
 * the output tree is copied to the destination. The run's map path and log text live in instance
 * fields that execute resets and that the synchronized execute keeps from being shared by two
 * runs; the log text is appended to logs.txt under the output history node at the end.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.assets.AssetMgrFacadeFactory;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.DeepNodeIterator;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.dam.api.Asset;
import com.day.cq.workflow.WorkflowService;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.xerces.util.XMLCatalogResolver;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Registered as an OSGi service implementing WorkflowProcess; the process.label property is the
 * name under which this step is offered.
 */
@Component(metatype = true)
@Service
@Properties({
	@Property(name = Constants.SERVICE_DESCRIPTION,
			value = "Convert html to DITA"),
	@Property(name = Constants.SERVICE_VENDOR,
			value = "Adobe"),
	@Property(name = "process.label",
			value = "Convert html to DITA")
})
public class ConvertHtmlToDita implements WorkflowProcess {
	
	// Suffix appended to a repository path to reach the child node that holds the jcr:data binary,
	// e.g. PREPROCESS_XSL + JCR_CONTENT.
	public static final String JCR_CONTENT = "/jcr:content";
	
	@Reference
	private ResourceResolverFactory resolverFactory;	
	
	// Supplies the fm2dita.usexref setting, which activate reads once.
	@Reference
	ConfigManagerUtil cfgMgr;
	
	// Source of the service-user sessions opened through ClosableState for every repository read
	// and write here.
	@Reference 
	protected SlingRepository repository;  
	
	@Reference
	private WorkflowService workflowService;
	
	// Gives the asset manager that convertHtmlDir uses to upload images found among the HTML
	// files.
	@Reference
	AssetMgrFacadeFactory assetManagerFactory;
		
	// Disk folder under sling.home, set in activate; each execute run creates its own temp
	// subfolder inside it and deletes that subfolder when done.
	private String tempHtmlDir;
	
	// Disk path of the catalog.xml copied in activate; its parent folder is the only place outside
	// the catalog from which resolveDtdEntity lets the parser read DTD files.
	private String xhtmlCatalog;
	
	// Catalog resolver built in activate with public identifiers preferred; resolveDtdEntity
	// consults it first for every DTD or entity the HTML parser asks for.
	private XMLCatalogResolver resolver;
	
	// Chooses the referType parameter passed to h2d.xsl: true gives xref, and false (also the
	// default when the setting is absent) gives conref.
	private Boolean usexref;
	
	protected final Logger log = LoggerFactory.getLogger(getClass());
	private static final String USE_XREF = "fm2dita.usexref";


	// Default DAM parent used when the workflow metadata has no destPath; execute appends the
	// input folder's name to it.
	private static final String DAM_DIR_FM_2_DITA = "/content/dam/fm_2_dita/";
	// Stylesheets read from the repository in execute; for each ordinary page, preprocess,
	// h2dPreprocess and h2d run in that order, while toc2map runs alone for index pages.
	private static final String PREPROCESS_XSL = "/libs/fmdita/html2dita/preprocess.xsl";
	private static final String H2D_PREPROCESS_XSL = "/libs/fmdita/html2dita/h2dPreprocess.xsl";
	private static final String H2D_XSL = "/libs/fmdita/html2dita/h2d.xsl";
	// Configuration XML read through the resource resolver: element names for the h2d elems
	// parameter, plus the condition map and the style-to-attribute map.
	private static final String DITA_ELEMS = "fmdita/config/ditaElems.xml";
	private static final String COND_MAP = "fmdita/config/condMap.xml";
	private static final String ATTR_MAP = "fmdita/config/style2attrMap.xml";
	// Output extensions: ordinary pages become .dita, and index pages become the map.
	private static final String DITA_FILE_EXTN = ".dita";
	private static final String DITAMAP_FILE_EXTN = ".ditamap";
	// Repository folder holding catalog.xml and the dtd/ files that activate copies to disk.
	private static final String XHTML_DTD_BASE = "/libs/fmdita/html2dita/";
	private static final String TOC_2_MAP_XSL = "/libs/fmdita/html2dita/toc2map.xsl";
	
	// Disk path of the map written in the current run; convertHtmlDir sets it when it meets an
	// index page, and execute resets it to null at the start of each run.
	String ditamapPath = null;
	// Transformation and validation log text for the current run; execute resets it and
	// addToGenerationLogs appends it to the history node.
	StringBuffer logBuffer = new StringBuffer("");
	String ls = System.getProperty("line.separator");
	
	@Activate
	protected void activate(final ComponentContext ctx) throws ApplicationException {
		// Falls back to false when the configuration value is missing or not a boolean.
		usexref = PropertiesUtil.toBoolean(this.cfgMgr.getConfig(USE_XREF),
                false);
		String slingHome = ctx.getBundleContext().getProperty("sling.home");	
		
		// Created if missing and kept across activations; only the per-run subfolders inside it
		// are deleted.
		tempHtmlDir = FilenameUtils.concat(slingHome, "html2dita");			
		File tempObj = new File(tempHtmlDir);
		if(!tempObj.exists()) {
			new File(tempHtmlDir).mkdirs();		
		}
				
		// The h2d folder is deleted and rebuilt on every activation, so the DTD copies on disk are
		// refreshed from the repository each time.
		String xhtmlDtdDir = FilenameUtils.concat(slingHome, "h2d");	
		tempObj = new File(xhtmlDtdDir);
		try {
			if (tempObj.exists()) {
				FileUtils.deleteDirectory(tempObj);
			}
		} catch (Exception e) {
			// A failed delete stops activation, because the component cannot work without a fresh
			// DTD folder.
			throw new ApplicationException("Failed to delete directory");
		}
		tempObj.mkdirs();
			
		String catalogDtdPath = "";
		try {
			// Each DTD and entity file keeps its dtd/ relative path beneath the h2d folder, next
			// to catalog.xml.
			xhtmlCatalog = FilenameUtils.concat(xhtmlDtdDir, "catalog.xml");			
			copyRepoFileToDisk(XHTML_DTD_BASE + "catalog.xml", xhtmlCatalog);			
			copyRepoFileToDisk(XHTML_DTD_BASE + "dtd/xhtml-lat1.ent", new File(xhtmlDtdDir, "dtd/xhtml-lat1.ent").getAbsolutePath());
			copyRepoFileToDisk(XHTML_DTD_BASE + "dtd/xhtml-special.ent", new File(xhtmlDtdDir, "dtd/xhtml-special.ent").getAbsolutePath());
			copyRepoFileToDisk(XHTML_DTD_BASE + "dtd/xhtml-symbol.ent", new File(xhtmlDtdDir, "dtd/xhtml-symbol.ent").getAbsolutePath());
			copyRepoFileToDisk(XHTML_DTD_BASE + "dtd/xhtml1-frameset.dtd", new File(xhtmlDtdDir, "dtd/xhtml1-frameset.dtd").getAbsolutePath());
			copyRepoFileToDisk(XHTML_DTD_BASE + "dtd/xhtml1-strict.dtd", new File(xhtmlDtdDir, "dtd/xhtml1-strict.dtd").getAbsolutePath());
			copyRepoFileToDisk(XHTML_DTD_BASE + "dtd/xhtml1-transitional.dtd", new File(xhtmlDtdDir, "dtd/xhtml1-transitional.dtd").getAbsolutePath());
			 
			// copyRepoFileToDisk logs and swallows its own failures, so a missing repository file
			// leaves a gap on disk instead of reaching this catch.
			catalogDtdPath = new StringBuilder().append("file:///").append(xhtmlCatalog).toString();			
		} catch (Exception ex) {
			log.error("", ex);
		} 
		
		// The resolver is created even when the catch above ran, so loadDom always has a resolver
		// to call.
		String[] catalogs = {catalogDtdPath};
		this.resolver = new XMLCatalogResolver();
		this.resolver.setPreferPublic(true);
		this.resolver.setCatalogList(catalogs);
	}
	
	// Walks a repository folder recursively; files and assets are written to disk, subfolders are
	// descended into, and any other node type is skipped. baseRepoPath stays fixed through the
	// recursion, so every file is placed relative to the top folder.
	private void copyDirToDisk(String baseRepoPath, Node topNode, String diskBasePath) {
		try {
			NodeIterator itr = topNode.getNodes();
			while(itr.hasNext()) {
				Node node = itr.nextNode();
				// Repository errors anywhere in this level end the walk of this folder with only a
				// log entry; sibling calls higher up carry on.
				String primaryType = node.getProperty("jcr:primaryType").getString();
				if(primaryType.equals("dam:Asset") || primaryType.equals("nt:file")) {
					copyFileToDisk(baseRepoPath,  node, diskBasePath);
				} else if (primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder")|| primaryType.equals("sling:Folder")) {
					copyDirToDisk(baseRepoPath,  node, diskBasePath);
				}				
			}			
		} catch (RepositoryException e) {
			log.error("", e);
		}
	}
	
    // Finds the node holding a file's binary: a jcr:content that directly has jcr:data (a plain
    // file) is taken first, then an asset's original rendition content; otherwise it returns null,
    // also when reading the repository fails.
    Node getContentNode(Node node) {
		try {
			if(node.hasNode("jcr:content") && node.getNode("jcr:content").hasProperty("jcr:data")) {				
				return node.getNode("jcr:content");
			}
			if(node.hasNode("jcr:content/renditions/original"+JCR_CONTENT)) {
				return node.getNode("jcr:content/renditions/original"+JCR_CONTENT);
			}			
		} catch (RepositoryException e) {	
			return null;
		}
		return null;
	}
	
	// Writes one repository file to the same relative location under diskBasePath, creating parent
	// folders first; every failure is logged and the file is skipped, so callers never see an
	// exception.
	private void copyFileToDisk(String baseRepoPath, Node node, String diskBasePath) {
		InputStream content = null;
		try {			
			Node contentNode = getContentNode(node);
			if(contentNode == null) {
				// Thrown only to reach the catch below, which logs it; a node without a readable
				// binary is skipped.
				throw new ApplicationException("Unable to get binary stream for " + node.getPath());
			} else {
				content = contentNode.getProperty("jcr:data").getBinary().getStream();
				String fullRepoPath = node.getPath();
				// The node path relative to baseRepoPath is appended to diskBasePath, so the
				// repository tree shape is kept on disk.
				String relPath = PathUtils.getRelativePath(baseRepoPath, fullRepoPath);
				String diskFullPath = FilenameUtils.concat(diskBasePath, relPath);
				File dir = new File(Paths.get(diskFullPath).getParent().toString());					
				dir.mkdirs();
				// Files.copy without options throws when the target already exists; that lands in
				// the catch and is logged.
				Files.copy(content, Paths.get(diskFullPath));								
			}
		} catch (Exception e) {
			log.error("failed to copy file to disk", e);
	    } finally {		
			MiscUtils.silentCloseInputStream(content);
		 }	
	}
	
	// Copies one repository file's jcr:data to an absolute disk path through a fresh service-user
	// session, creating the parent folder if needed; errors are logged, not thrown, and both
	// streams are closed in finally.
	private void copyRepoFileToDisk(String repoPath, String diskPath) {
		Session session = null;	
		InputStream in = null;
		FileOutputStream fos = null;
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {	
			session = loggedInState.getSession();
			Node node = session.getNode(repoPath + JCR_CONTENT);
			in = node.getProperty("jcr:data").getBinary().getStream();
			byte[] buffer = new byte[1024];
			File out = new File(diskPath);
			File parent = new File(out.getParent());
			if(!parent.exists()) {
				parent.mkdirs();
			}
			fos = new FileOutputStream(out);		
			int len;
			// Copies in 1024-byte chunks until read reports end of stream.
			while ((len = in.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
		} catch (Exception ex) {
			log.error("", ex);
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					log.warn("Exception : {}", ex.getMessage());
				}
			}
			if(in != null) {
				MiscUtils.silentCloseInputStream(in);		
			}						
		}		
	}
	
	@Deactivate
	protected void deactivate() throws LoginException {				
	}

	// Runs one conversion for the workflow item's payload. It copies the HTML to disk, builds the
	// stylesheet chain and its parameters, and converts every file. It then completes the map and
	// copies the output to the destination DAM path. Any failure inside becomes a
	// WorkflowException; the finally block still writes the logs and removes the temp folder.
	public synchronized void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
		String htmlTempDir = null;
		InputStream preprocessIn = null;
		InputStream h2d_preprocessIn = null;
		InputStream h2dIn = null;
		InputStream toc2MapIn = null;
		String payLoadPath = null;
		String outputHistoryPath = null;
		StringBuffer validationBuffer = new StringBuffer("");
	    try (	     
	    	ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null);
	        ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser");	        	
	    ) {	   	    		       
	    	Session session = loggedInState.getSession();		
	        try {
		        ResourceResolver resourceResolver = loggedInResolver.getResolver();
		        WorkflowData workflowData = item.getWorkflowData();
				MetaDataMap metaDataMap = workflowData.getMetaDataMap();	
				// Per-run fields are reset here because the component instance is shared across
				// workflow items.
				logBuffer = new StringBuffer("");
				ditamapPath = null;
				// A unique folder with the prefix htm is made under tempHtmlDir; input holds the
				// copied HTML and output the converted files.
				htmlTempDir = Files.createTempDirectory(Paths.get(tempHtmlDir), "htm").toString();
				payLoadPath = workflowData.getPayload().toString();
				outputHistoryPath = metaDataMap.get("outputHistoryPath", String.class);
				
				// The first node from DeepNodeIterator that is named Basic HTML replaces the
				// payload as the source; if none is found, the payload node itself is used.
				Node payloadNode = session.getNode(payLoadPath);
				DeepNodeIterator it = new DeepNodeIterator(payloadNode, log);
				while(it.hasNext()) {
					Node n = it.next();
					if(n.getName().equals("Basic HTML")) {
						payloadNode = n;
						break;
					}
				}
				String generatedPath = payloadNode.getPath();
				String inputDir = htmlTempDir + "/input";
				String outputDir = htmlTempDir + "/output";
				copyBasicHtmlToDiskTemp(generatedPath, inputDir);
				
				File directory = new File(inputDir);
				String destDamPath = metaDataMap.get("destPath", String.class);
				// Example: without destPath the input folder is named input, so the target becomes
				// /content/dam/fm_2_dita/input/; with destPath /content/dam/docs it becomes
				// /content/dam/docs/.
				if(destDamPath == null) {
					destDamPath = DAM_DIR_FM_2_DITA + directory.getName() + "/";	
				} else {
					destDamPath = destDamPath + "/";
				}
				// These four streams stay open until the finally block closes them, after the
				// transformers have been compiled from them.
				Node preprocessNode = session.getNode(PREPROCESS_XSL + "/jcr:content");
				preprocessIn = preprocessNode.getProperty("jcr:data").getBinary().getStream();
				Node h2d_preprocessNode = session.getNode(H2D_PREPROCESS_XSL + "/jcr:content");
				h2d_preprocessIn = h2d_preprocessNode.getProperty("jcr:data").getBinary().getStream();
				Node h2dNode = session.getNode(H2D_XSL + "/jcr:content");
				h2dIn = h2dNode.getProperty("jcr:data").getBinary().getStream();
				Node toc2mapNode = session.getNode(TOC_2_MAP_XSL + "/jcr:content");
				toc2MapIn = toc2mapNode.getProperty("jcr:data").getBinary().getStream();
				EnterpriseConfiguration entConfig = new EnterpriseConfiguration();			
				
				// license state is queried before and after activation
				entConfig.isLicenseFound();
				ActivateSaxon.activate(entConfig);
				entConfig.isLicenseFound();
				TransformerFactory factory = new EnterpriseTransformerFactory(entConfig);
				// stylesheet imports are loaded from the repository
				factory.setURIResolver((href, base) -> {
					InputStream h2dExtendedIn = null;
					try {
						// href is used as a repository path as it stands, so stylesheet imports
						// resolve only when they name a full repository path.
						Node h2dExtendedNode = session.getNode(href + JCR_CONTENT);
						h2dExtendedIn = h2dExtendedNode.getProperty("jcr:data").getBinary().getStream();
					} catch (PathNotFoundException pathEx) {
	            		log.error ("PathNotFoundException : {}", pathEx.getMessage());
	            	} catch (RepositoryException ex1) {
	            		log.error ("RepositoryException : {}", ex1.getMessage());
	            	}
					return new StreamSource(h2dExtendedIn);
				});
				// Each stylesheet is compiled once per run, and the resulting transformer is
				// reused for every page in the folder tree.
				Transformer preProcessTranformer = factory.newTransformer(new StreamSource(preprocessIn));
				Transformer h2d_preProcessTranformer = factory.newTransformer(new StreamSource(h2d_preprocessIn));
				Transformer h2dTranformer = factory.newTransformer(new StreamSource(h2dIn));
				Transformer toc2MapTransformer = factory.newTransformer(new StreamSource(toc2MapIn));				
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory                          		
					.newInstance();			
				dbf.setValidating(false);			
				dbf.setNamespaceAware(true);
		
				// DTD loading and external general entities are switched off, so ditaElems.xml is
				// parsed without reading any external file.
				dbf.setFeature("http://xml.org/sax/features/namespaces", false);			
				dbf.setFeature("http://xml.org/sax/features/validation", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		
				DocumentBuilder builder = dbf.newDocumentBuilder();					
				org.apache.sling.api.resource.Resource res = resourceResolver.getResource(DITA_ELEMS);
				Node ntFileNode = res.adaptTo(Node.class);
				Node ntResourceNode = ntFileNode.getNode("jcr:content");  
				InputStream is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();
				Document doc = builder.parse(is);
				NodeList elemNodes = doc.getElementsByTagName("elem");
				// Each elem text is prefixed with a comma; elements a and b give ",a,b".
				String elemsList = "";
				for (int i = 0; i < elemNodes.getLength(); i++) {
					org.w3c.dom.Node elemNode = elemNodes.item(i);
					elemsList += "," + elemNode.getTextContent();
				}
				
				Map<String, String> condMap = getCondMap(resourceResolver);
				Map<String, String> attrMap = getAttrMap(resourceResolver);				
				String s = metaDataMap.get("topicType", String.class);
				String dmName = metaDataMap.get("dmName", String.class);
				// Parameters are set on the h2d transformer only, so they apply to the last stage
				// of the page chain and not to the map conversion.
				h2dTranformer.setParameter("infotype", "topic");
				h2dTranformer.setParameter("elems", elemsList);			
				h2dTranformer.setParameter("condMap", condMap);
				h2dTranformer.setParameter("style2attrMap", attrMap);
				h2dTranformer.setParameter("ditaCondMapInit", new HashMap<String, String>());
				h2dTranformer.setParameter("referType", usexref ? "xref" : "conref");
				// After this call ditamapPath holds the last index page converted, or null if the
				// tree had none.
				convertHtmlDir(directory, inputDir, outputDir, destDamPath, preProcessTranformer, h2d_preProcessTranformer, 
							   h2dTranformer, toc2MapTransformer, dmName);
				
				// Runs only when an index page produced a map: the written map is parsed again,
				// INSET_FILE_ topics are added, and the map is rewritten with the DITA Map public
				// and system identifiers.
				if(ditamapPath != null) {
				Document mapDocument = getDocument(builder);				
				modifyDitamap(new File(outputDir), ditamapPath, mapDocument);
				TransformerFactory transformerFactory = TransformerProvider.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(mapDocument);
				StreamResult result = new StreamResult(new File(ditamapPath));
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				DOMImplementation domImpl = mapDocument.getImplementation();
				// Only the public and system IDs of this doctype are used; they are copied into
				// the output properties below.
				DocumentType doctype = domImpl.createDocumentType("doctype", "-//OASIS//DTD DITA Map//EN", "../dtd/technicalContent/dtd/map.dtd");
				transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
				transformer.transform(source, result);	
				}
				// The destination's profile supplies the parser that the copy uses to validate
				// files, and the copy writes its messages into validationBuffer.
				SaxParser parser = ProfileService.getProfileByPath(destDamPath, session).schema.getSaxParser();
				com.adobe.fmdita.common.FileUtils.copyDitaFilesToServer(new File(outputDir), outputDir, destDamPath, resourceResolver, false, true, validationBuffer, parser);			
		    } catch(Exception ex) {
		    	log.error("", ex);
		    	throw new WorkflowException("Failed to convert html to DITA", ex);
		    }  finally {		    	
		    	// Logs are appended to the history node even when the conversion above failed, which
		    	// then fails the step. The temporary files are also removed in the same finally block.
		    	logBuffer.append(validationBuffer);
				addToGenerationLogs(outputHistoryPath, session);				
				if(htmlTempDir != null) {
					File tempObj = new File(htmlTempDir);
					if(tempObj.exists()) {
						try {
							FileUtils.deleteDirectory(tempObj);
						} catch (Exception ex) {
							log.warn("Exception : {}", ex.getMessage());
						}
					}
				}
				MiscUtils.silentCloseInputStream(preprocessIn);
				MiscUtils.silentCloseInputStream(h2d_preprocessIn);
				MiscUtils.silentCloseInputStream(h2dIn);				
				MiscUtils.silentCloseInputStream(toc2MapIn);
		    }
	    } catch (LoginException | RepositoryException ex) {
		   log.error("Failed to open session", ex);
	    }
	}
	
	// Parses the map file at ditamapPath from disk; the stream is closed whether or not parsing
	// succeeds.
	private Document getDocument(DocumentBuilder builder) throws SAXException, IOException {
		try (FileInputStream stream = new FileInputStream(ditamapPath)) {
			return builder.parse(stream);
		}
	}
	
	// Reads the current text of logs.txt from the original rendition under the history node,
	// appends logBuffer and saves. Any failure, including a missing history path, is only logged.
	private void addToGenerationLogs(String outputHistoryPath, Session session) {
		try {
			Node historyNode = session.getNode(outputHistoryPath);
			Node dataNode = historyNode.getNode("logs.txt/jcr:content/renditions/original/jcr:content");
			String oldLogs =  NodeUtils.getJCRDataAsString(dataNode);
			String newLogs = oldLogs + logBuffer;
			dataNode.setProperty("jcr:data", newLogs);
			session.save();
		} catch (Exception e) {
			log.error("Failed to append transformation and validation logs", e);
		}			
	}
	
	// Builds the style-to-attribute map from style2attrMap.xml. The i-th fmStyle, ditaAttr and
	// ditaVal are paired by document order, and one entry is made per attrMap element. For
	// example, style "Note Box" with attribute audience and value admin gives key FM_Note_Box with
	// value audience=admin. A parse or lookup failure is logged and the entries added so far are
	// returned.
	private Map<String, String> getAttrMap(ResourceResolver resourceResolver) {
		Map<String, String> attrMap = new HashMap<String, String>();
		try {	
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();		
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			org.apache.sling.api.resource.Resource res = resourceResolver.getResource(ATTR_MAP);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");  
			InputStream is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();
			Document doc = builder.parse(is);
			NodeList mapNodes = doc.getElementsByTagName("attrMap");
			NodeList style_Nodes = doc.getElementsByTagName("fmStyle");
			NodeList attr_Nodes = doc.getElementsByTagName("ditaAttr");
			NodeList val_Nodes = doc.getElementsByTagName("ditaVal");
			for (int i = 0; i < mapNodes.getLength(); i++) {
				org.w3c.dom.Node style_node = style_Nodes.item(i);
				org.w3c.dom.Node attr_node = attr_Nodes.item(i);
				org.w3c.dom.Node val_node = val_Nodes.item(i);
				attrMap.put("FM_" + style_node.getTextContent().replace(" ", "_"), attr_node.getTextContent() + "=" + val_node.getTextContent());
			}
		} catch (Exception e) {
			log.error("Could not generate attribute map", e);
		}
		return attrMap;
	}
	
	// Builds the condition map from condMap.xml by pairing the i-th CTT with the i-th ditaAttr,
	// one entry per condMap element. Keys are lower-cased with spaces turned into underscores, so
	// "Print Only" becomes print_only. On failure it logs and returns the entries added so far.
	private Map<String, String> getCondMap(ResourceResolver resourceResolver) {
		Map<String, String> condMap = new HashMap<String, String>();
		try {	
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();		
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			org.apache.sling.api.resource.Resource res = resourceResolver.getResource(COND_MAP);
			Node ntFileNode = res.adaptTo(Node.class);
			Node ntResourceNode = ntFileNode.getNode("jcr:content");  
			InputStream is = ntResourceNode.getProperty("jcr:data").getBinary().getStream();
			Document doc = builder.parse(is);
			NodeList mapNodes = doc.getElementsByTagName("condMap");
		
			NodeList ctt_Nodes = doc.getElementsByTagName("CTT");
			NodeList attr_Nodes = doc.getElementsByTagName("ditaAttr");
			
			for (int i = 0; i < mapNodes.getLength(); i++) {
				org.w3c.dom.Node ctt_node = ctt_Nodes.item(i);
				org.w3c.dom.Node attr_node = attr_Nodes.item(i);
				condMap.put(ctt_node.getTextContent().toLowerCase().replace(" ", "_"), attr_node.getTextContent());
			}
		} catch (Exception e) {
			log.error("Could not generate CTT map", e);
		}
		return condMap;
	}
	
	// Repository folders are copied file by file; any other node at the path is treated as a zip
	// to unpack. Every failure is wrapped in one ApplicationException, which fails the run.
	private void copyBasicHtmlToDiskTemp(String generatedPath, String htmlTempDir) throws ApplicationException {		
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {	
			Session session = loggedInState.getSession();				
			Node node = session.getNode(generatedPath);
			String primaryType = node.getProperty("jcr:primaryType").getString();
			if(primaryType.equals("sling:OrderedFolder") || primaryType.equals("nt:folder") || primaryType.equals("sling:Folder")) {
				copyDirToDisk(node.getPath(), node, htmlTempDir);
			} else {
				extractHtmlZip(generatedPath, htmlTempDir);
			}			
			
		} catch (Exception e) {	
			throw new ApplicationException("Failed to copy basic html to temp disk location", e);
		}	
	}
	
	// Walks the input tree depth-first. HTML pages are converted into the matching place under
	// outputDir, images are uploaded under destDamPath, and other files are ignored. Errors on
	// single files are logged, so one bad file does not stop the rest.
	private void convertHtmlDir(File f, String inputDir, String outputDir, String destDamPath, 
								Transformer preProcessTranformer, Transformer h2d_preProcessTranformer,
								Transformer h2dTranformer, Transformer toc2MapTransformer,
								String dmName ) {
		
		File[] files = f.listFiles();
	    for (File file : files) {
	        if (file.isDirectory()) {
	        	convertHtmlDir(file, inputDir, outputDir, destDamPath, preProcessTranformer, 
	        					h2d_preProcessTranformer, h2dTranformer, toc2MapTransformer, dmName);	        	
	        } else {
	            // The name is lower-cased first, so extension and index checks ignore case, and
	            // getImageMimeType receives a lower-case name.
	            String name = file.getName().toLowerCase();
	           
				if (name.endsWith(".htm") || name.endsWith(".html")) {
					boolean convertToMap = name.equalsIgnoreCase("index.htm") || name.equalsIgnoreCase("index.html");
					String htmlDiskPath = file.getAbsolutePath();
					String relPath = PathUtils.getRelativePath(inputDir, htmlDiskPath);
					relPath = FilenameUtils.separatorsToUnix(relPath);
					// Example: input/sub/page.htm gives sub/page.dita, and input/index.html gives
					// index.ditamap.
					int index = relPath.lastIndexOf('.');
					if(index != -1) {
						relPath = relPath.substring(0, index) + (convertToMap ? DITAMAP_FILE_EXTN: DITA_FILE_EXTN);
					}	
					String outputFilePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(outputDir, relPath));
					// With dmName set, only the file name is replaced: output/sub/index.ditamap
					// becomes output/sub/ plus dmName, so dmName must carry its own extension.
					if(convertToMap && dmName != null) {
						outputFilePath = outputFilePath.substring(0, outputFilePath.lastIndexOf("/") + 1)  + dmName; 
					}
					if(convertToMap) {
						// Overwritten by every index page met, so with several index pages the
						// last one visited is the one execute later completes.
						ditamapPath = outputFilePath;
						convertHtmlToDitaMap(htmlDiskPath, outputFilePath, toc2MapTransformer);
					} else {
						convertHtmlToDita(htmlDiskPath, outputFilePath, preProcessTranformer, h2d_preProcessTranformer, 
										  h2dTranformer);	
					}								
				} else if(com.adobe.fmdita.common.FileUtils.isImageFileExtension(name)) {
					String imagePath = file.getAbsolutePath();	
					String relPath = PathUtils.getRelativePath(inputDir, imagePath);
					relPath = FilenameUtils.separatorsToUnix(relPath);
					// Example: destDamPath /content/dam/docs/ and image img/a.png give the asset
					// path /content/dam/docs/img/a.png.
					String imageAssetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(destDamPath, relPath));
					// A separate service-user resolver is opened and closed for each image.
					try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
						ResourceResolver resourceResolver = loggedInResolver.getResolver();
						AssetManagerFacade assetMgr = assetManagerFactory.getAssetMgrFacade(resourceResolver);
						Path path = Paths.get(imagePath);
					    byte[] inBuff = Files.readAllBytes(path);   
					    assetMgr.createAsset(imageAssetPath, new ByteArrayInputStream(inBuff), ConvertHtmlToDita.getImageMimeType(name), true); 
					} catch (Exception ex) {
						log.error("Copy of image file failed " + imagePath, ex);
					}
				} 
	        }
	    }            
	}
	
	// Walks outputDir and appends a topicref for each file whose name starts with INSET_FILE_ to
	// the first topicset element of the map. The href is relative to the map's folder;
	// output/guide.ditamap and output/t/INSET_FILE_1.dita give t/INSET_FILE_1.dita. A map without
	// topicset only gets a warning per file.
	private void modifyDitamap(File f, String ditamapPath, Document mapDocument) {
		
		try {
			File[] files = f.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					modifyDitamap(file, ditamapPath, mapDocument);	        	
				} else {
					String name = file.getName();   
					if (name.startsWith("INSET_FILE_")) {
						String fullPath = file.getAbsolutePath();
						String relPath = PathUtils.getRelativePath(Paths.get(ditamapPath).getParent().toString(), fullPath);
						relPath = FilenameUtils.separatorsToUnix(relPath);
						org.w3c.dom.Node topicSetNode = mapDocument.getElementsByTagName("topicset").item(0);
						if(topicSetNode == null) {
							log.warn("no element by topic name topicset skip this file {}", relPath);
						} else {
							Element newElement  = mapDocument.createElement("topicref");	
							newElement.setAttribute("href", relPath);
							topicSetNode.appendChild(newElement);	
						}					
					}
				}
			}			
		} catch (Exception e) {
			log.error("Failed to modify ditamap file ", e);
		}
	}

	// Unpacks the zip at the repository path into a freshly emptied tempDirectory and returns that
	// folder. The raw jcr:content binary is tried first; if that fails, the asset's original
	// rendition is used. Errors from the second attempt are logged only, so a zip that cannot be
	// read leaves the folder empty.
	private String extractHtmlZip(String htmlZipRepoPath, String tempDirectory) throws ApplicationException {
		try {
			Session session = null;
			String diskHTMLDirectory;
			try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {			
				session = loggedInState.getSession();						
				diskHTMLDirectory = tempDirectory;
				File tempObj = new File(diskHTMLDirectory);			
				// Anything left in the target folder is removed so the unpacked files are the only
				// content.
				if(tempObj.exists()) {
					FileUtils.deleteDirectory(tempObj);
				}	
				tempObj.mkdirs();
				boolean unzipped = false;
				InputStream input = null;
				try {					
					Node node = session.getNode(htmlZipRepoPath + JCR_CONTENT);
					input = node.getProperty("jcr:data").getBinary().getStream();
					MiscUtils.unZip(input, diskHTMLDirectory);
					unzipped = true;
				} catch (Exception ex) {
					log.error("", ex);
				} finally {
					if(input != null) {
						MiscUtils.silentCloseInputStream(input);	
					}
				}
				
				if(!unzipped) {
					try (ClosableResolver loggedInResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			    		ResourceResolver resourceResolver = loggedInResolver.getResolver();
						org.apache.sling.api.resource.Resource rs = resourceResolver.getResource(htmlZipRepoPath);
						Asset zipAsset = rs.adaptTo(Asset.class);
						input = zipAsset.getOriginal().getStream();	
						MiscUtils.unZip(input, diskHTMLDirectory);						
					} catch (Exception ex) {
						log.error("", ex);
					} finally {
						if(input != null) {
							MiscUtils.silentCloseInputStream(input);	
						}
					}
				}
			} 			
			return diskHTMLDirectory;
		} catch (Exception e) {
			throw new ApplicationException(" Failed to extract HTML Zip ", e);
		}
	}
	
	// Parses an HTML file as namespace-aware XML and routes all DTD and entity lookups through
	// resolveDtdEntity; any failure becomes an ApplicationException.
	private Document loadDom(InputStream in) throws ApplicationException {
		try {
			// The bytes are decoded as UTF-8 before parsing, so the file's own encoding
			// declaration does not change how they are read.
			InputSource xmlInput = new InputSource(new InputStreamReader(in, StandardCharsets.UTF_8));		
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setNamespaceAware(true);
			DocumentBuilder builder = dbFactory.newDocumentBuilder();
			builder.setEntityResolver(this::resolveDtdEntity);
			return builder.parse(xmlInput);		
		} catch (Exception e) {
			throw new ApplicationException("Failed to load Dom", e); 	
		}
	}
	
	// DTDs and entity files come from the catalog or the local XHTML DTD folder only
	private InputSource resolveDtdEntity(String publicId, String systemId) throws SAXException, IOException {
		// A catalog match wins, so known XHTML DTDs and entity files resolve to the disk copies
		// made in activate.
		InputSource source = this.resolver.resolveEntity(publicId, systemId);
		if (source != null) {
			return source;
		}
		// Returning null lets the parser open the system ID itself, which happens only for files
		// under the local DTD folder.
		if (systemId != null && isInsideDtdDir(systemId)) {
			return null;
		}
		// Any other external DTD or entity is replaced by empty content, so nothing outside the
		// DTD folder is read.
		return new InputSource(new StringReader(""));
	}
	
	private boolean isInsideDtdDir(String systemId) {
		try {
			// The base is the folder that holds catalog.xml; a system ID that is not an absolute
			// file URI makes Paths.get or new URI throw, and the result is false.
			Path base = Paths.get(xhtmlCatalog).toAbsolutePath().getParent().normalize();
			Path target = Paths.get(new URI(systemId)).toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (Exception e) {
			return false;
		}
	}
		

	// Converts an index page into the map with the single toc2map stylesheet; a failure is logged,
	// and the collected listener logs are still appended to logBuffer.
	private void convertHtmlToDitaMap(String htmlDiskPath, String outputFilePath, Transformer toc2MapTransformer) {
		// A new listener is created for each file and attached to the shared transformer before it
		// runs, so the logs read in finally come from this file's listener.
		TransformationLogListener toc2mapList = new TransformationLogListener();
		try (InputStream in = new FileInputStream(htmlDiskPath)) {				
			Document xmlDom = loadDom(in);
			rectifyLists(xmlDom);
			Source source = new DOMSource(xmlDom);
			Result result = new StreamResult(new File(outputFilePath));
			attachListeners(toc2MapTransformer, toc2mapList);
			List<Transformer> transformerList = Arrays.asList(toc2MapTransformer);
			// A heading naming the output file goes before the stylesheet messages, so each file's
			// messages can be found in logs.txt.
			logBuffer.append(ls + "GENERATING DITAMAP FILE " + FilenameUtils.getName(outputFilePath));
			applyTransformations(source, result, transformerList);			
		} catch (Exception ex) {
			log.error("Conversion failed for " + htmlDiskPath, ex);
		  } finally {	
			logBuffer.append(ls + getListenersLogs(toc2mapList));
		}
  }
	
	// Converts one page through the three-stage chain into a .dita file; failures are logged, and
	// the logs of all three listeners are appended in finally, in chain order.
	private void convertHtmlToDita(String htmlDiskPath, String outputFilePath, Transformer preProcessTranformer, 
							       Transformer h2d_preProcessTranformer,Transformer h2dTranformer) {
		TransformationLogListener preProcessList = new TransformationLogListener();
		TransformationLogListener h2dPreProcessList = new TransformationLogListener();
		TransformationLogListener h2dList = new TransformationLogListener();
		try (InputStream in = new FileInputStream(htmlDiskPath)) {				
			Document xmlDom = loadDom(in);
			rectifyLists(xmlDom);
			Source source = new DOMSource(xmlDom);
			Result result = new StreamResult(new File(outputFilePath));
			attachListeners(preProcessTranformer, preProcessList);
			attachListeners(h2d_preProcessTranformer, h2dPreProcessList);
			attachListeners(h2dTranformer, h2dList);	
			// A LinkedList is needed because applyTransformations removes the head of the list at
			// each stage.
			List<Transformer> transformerList = new LinkedList<Transformer>(Arrays.asList( preProcessTranformer, h2d_preProcessTranformer, h2dTranformer));
			logBuffer.append(ls + "GENERATING DITA FILE " + FilenameUtils.getName(outputFilePath));
	        applyTransformations(source, result, transformerList);			
		} catch (Exception ex) {
			log.error("Conversion failed for " + htmlDiskPath, ex);
		  } finally {	
			logBuffer.append(ls + getListenersLogs(preProcessList) + ls + getListenersLogs(h2dPreProcessList) + ls + getListenersLogs(h2dList));
		}
    }
	
	// Attaches the listener's error and message handlers to the transformer.
	private void attachListeners(Transformer transformer, TransformationLogListener transLogList) {
		transLogList.attachErrorListener(transformer);		
		transLogList.attachMsgListener(transformer);		
	}
	
	// Joins a listener's error logs followed by its message logs.
	private StringBuffer getListenersLogs(TransformationLogListener transLogList) {
		StringBuffer strBuf = new StringBuffer("");
		strBuf.append(transLogList.getErrorListenerLogs());
		strBuf.append(transLogList.getMsgListenerLogs());
		return strBuf;
	}
	
	// Recursive: each call runs the head transformer and recurses on the rest. Callers passing
	// more than one transformer must pass a mutable list, and that list is empty of all but its
	// last entry when the call returns. Errors are logged, not thrown.
	private void applyTransformations(Source source,Result result, List<Transformer> transformerList) {
		/*
		 * Applies the transformers in order; each intermediate output is buffered
		 * in memory and fed to the next transformer, the last one writes the result.
		 */
		final ClassLoader ownclassloader = Thread.currentThread().getContextClassLoader();
		// The context class loader is switched to the transformer's own class loader for the
		// transform and restored in finally, even when the transform fails.
		Thread.currentThread().setContextClassLoader(transformerList.get(0).getClass().getClassLoader()); 
		
		try (StringWriter outWriter = new StringWriter()) {		
			// Example with three stages: preprocess writes into outWriter, its text becomes the
			// source of h2dPreprocess, whose output feeds h2d, and h2d writes to result.
			if(transformerList.size() == 1) {
				transformerList.get(0).transform(source, result);                      
			} else {
				StreamResult tempResult = new StreamResult(outWriter);						
				transformerList.get(0).transform(source, tempResult);                 
				StringBuffer sb = outWriter.getBuffer();
				// Removing the head lets the recursive call treat the next transformer as its
				// first.
				transformerList.remove(0);
				Source newSource = new StreamSource(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8)));
				applyTransformations(newSource, result, transformerList);
			}
		} catch (Exception e) {
			log.error("Error while applying transformations: ", e);
		} finally {			
			Thread.currentThread().setContextClassLoader(ownclassloader);
		}
	}
	
	// moves non-li elements inside an ol into the preceding li
	private void rectifyLists(Document xmlDom) {
		
		// getElementsByTagName returns ol elements at any depth, so nested lists are handled too.
		NodeList listElements = xmlDom.getElementsByTagName("ol");
		for(int i = 0; i < listElements.getLength(); i++) {
			org.w3c.dom.Node listElement = listElements.item(i);
			NodeList childElems = listElement.getChildNodes();
			org.w3c.dom.Node prevLi = null;
			for(int j = 0; j <  childElems.getLength(); j++) {
				org.w3c.dom.Node childElem = childElems.item(j);
				short nodeType = childElem.getNodeType();				
				switch (nodeType) {
			         case org.w3c.dom.Node.ELEMENT_NODE:
			            // Elements before the first li stay where they are, because prevLi is
			            // still null; text and other non-element nodes are never moved.
			            if("li".equals(childElem.getNodeName())) {
			            	prevLi = childElem;
			            }else if(prevLi != null) {
			            	listElement.removeChild(childElem);
			            	prevLi.appendChild(childElem);
			            }			            
			        break;	               
				}				
			}			
		}
	}
	
	// Maps a lower-case file name to an image MIME type by extension; any extension not listed,
	// such as .png, falls back to image/png.
	private static String getImageMimeType(String name) {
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
		} else if(name.endsWith(".gif")) {
			return "image/gif";
		} else {
			return "image/png";
		}
	}
	// Bind and unbind methods for the referenced services; each unbind clears the field only when
	// it still holds the instance being unbound, so a late unbind of a replaced service leaves the
	// new one in place.
	protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
        this.resolverFactory = resolverFactory;
    }

    protected void unbindResolverFactory(ResourceResolverFactory resolverFactory) {
        if (this.resolverFactory == resolverFactory) {
            this.resolverFactory = null;
        }
    }
    
    protected void bindCfgMgr(ConfigManagerUtil cfgUtil) {
        this.cfgMgr = cfgUtil;
    }

    protected void unbindCfgMgr(ConfigManagerUtil cfgUtil) {
        if (this.cfgMgr == cfgUtil) {
            this.cfgMgr = null;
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
    
    protected void bindWorkflowService(WorkflowService workflowService) {
        this.workflowService = workflowService;
    }

    protected void unbindWorkflowService(WorkflowService workflowService) {
        if (this.workflowService == workflowService) {        
            this.workflowService = null;
        }
    }
    
    protected void bindAssetManagerFactory(AssetMgrFacadeFactory factory) {
    	this.assetManagerFactory = factory;
    }
    
    protected void unbindAssetManagerFactory(AssetMgrFacadeFactory factory) {       
    	 if (this.assetManagerFactory == factory) {
    		 this.assetManagerFactory = null;
         }
    }
			   
}
