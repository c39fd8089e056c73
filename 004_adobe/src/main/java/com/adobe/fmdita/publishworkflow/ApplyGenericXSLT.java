/*
 * Runs one generic XSL conversion step of a workflow: the payload asset's path selects an entry
 * from the generic conversion configs, and that entry's stylesheet folder is copied to a temporary
 * disk folder and applied to the asset's original rendition with Saxon. The output files are then
 * copied back into the repository under the configured destination. activate must run first so the
 * shared disk folder exists before temporary folders are made inside it. Each step of a run is
 * reported on the history node named in the workflow metadata, which moves from Active to Success
 * or Failed and receives the collected logs at the end.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import com.adobe.fmdita.publish.manager.PublishThreadManager;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.guides.core.exception.ApplicationException;
import com.saxonica.config.EnterpriseConfiguration;
import com.saxonica.config.EnterpriseTransformerFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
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
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({ @Property(name = "service.description", value = "Apply generic XSL Transformation"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "Apply generic XSL Transformation") })
public class ApplyGenericXSLT implements WorkflowProcess {
  public static final String STATUS = "status";
  protected final Logger log = LoggerFactory.getLogger(this.getClass());
  String slingHome;
  // Parallel lists, one entry per generic config, all read at the same index; getPaths replaces
  // them with the lists held in ConversionConfigs.genericConfigs on every run.
  List<String> inputDirs = new ArrayList();
  List<String> outputDirs = new ArrayList();
  List<String> XSLFolders = new ArrayList();
  List<String> XSLPaths = new ArrayList();
  List<String> outputExts = new ArrayList();
  List<String> createRevs = new ArrayList();
  String ls = System.getProperty("line.separator");
  private String diskGenericXslFolder;
  private static final String XSLConfigPath = "fmdita/config/XSLConfig.xml";

  @Reference
  protected SlingRepository repository;

  @Reference
  private ResourceResolverFactory resolverFactory;

  @Reference
  ConfigManagerUtil cfgMgr;

  @Reference
  protected PublishThreadManager publishThreadManager;

  @Activate
  protected void activate(ComponentContext ctx) {
    // Setup path to top level generic folder on disk
    slingHome = ctx.getBundleContext().getProperty("sling.home");
    // Parent for every per-run temporary folder; Files.createTempDirectory in execute fails if
    // this directory does not exist, which is why it is created here.
    diskGenericXslFolder = FilenameUtils.concat(slingHome, "genericXSL");// $sling.home/genericXSL

    File tempObj = new File(diskGenericXslFolder);
    if (!tempObj.exists()) { // create temp folder if doesn't exist
      File newDir = new File(diskGenericXslFolder);
      newDir.mkdirs();
    }
  }

  @SneakyThrows
  public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args)
      throws WorkflowException {
    // The payload is the repository path of the asset to convert; the text after its last slash is
    // its file name, or the whole path if it has no slash.
    WorkflowData workflowData = item.getWorkflowData();
    String payLoadPath = workflowData.getPayload().toString(); // path of file that is to be
                                                               // transformed
    String fileName = payLoadPath.substring(payLoadPath.lastIndexOf("/") + 1);

    // Stays null until the temporary folder is created, so the finally block deletes nothing when
    // a run fails or returns before that point.
    String diskXslFolder = null;// $sling.home/genericXSL/generic<random>
    Session session = null;
    String historyNodePath;
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss:SSS");
    MetaDataMap metaDataMap = workflowData.getMetaDataMap();
    historyNodePath = metaDataMap.get("ConversionOutputHistory", String.class);
    StringBuffer logBuffer = new StringBuffer("");
    StringBuffer validationBuffer = new StringBuffer("");
    TransformationLogListener xslTransformList =
        new TransformationLogListener();
    // Both the JCR session and the resource resolver are opened as the fmdita-serviceuser service
    // user and closed when the block ends. A LoginException or RepositoryException while opening
    // them is only logged, so no status is written to the history node.
    try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository,
        null); ClosableResolver loggedInResolver =
            new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
      session = loggedInState.getSession();
      try {
        ResourceResolver resourceResolver = loggedInResolver.getResolver();

        // Status is set to Active before any other work, so a run that returns early, because no
        // config matches, keeps Active. Its logs are still saved by the finally block.
        ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Active", logBuffer);
        Date resultdate = new Date(System.currentTimeMillis());
        log.info("XSL Transformation :starting workflow for {}, {}", payLoadPath,
            sdf.format(resultdate));
        getPaths(resourceResolver);
        // The index found here picks the destination, stylesheet folder, stylesheet path, output
        // extension and revision flag from the parallel lists.
        int configIdx = sourceDirIdx(payLoadPath);
        if (configIdx == -1) {
          /*
           * No source directory found for incoming payload
           */

          return;
        }

        String DESTPATH = outputDirs.get(configIdx);
        String XSLFolder = XSLFolders.get(configIdx);
        String XSLPath = XSLPaths.get(configIdx);
        // This is local to the run, so concurrent runs each keep their own extension. The output
        // file name below reads it back from here.
        String OUTPUT_FILE_EXTN = outputExts.get(configIdx);
        // Only the exact, case-sensitive text "true" turns revisions on; any other value, such as
        // "True", gives false.
        boolean createRev = createRevs.get(configIdx).equals("true") ? true : false;
        // A fresh folder with a random name under genericXSL per run keeps the stylesheet and
        // output files of one run apart from those of any other run.
        diskXslFolder = Files.createTempDirectory(Paths.get(diskGenericXslFolder), "generic")
            .toString();// $sling.home/genericXSL/generic<random>
        // The whole stylesheet folder is copied, not just the one file. The stylesheet then sits
        // at its relative path beside the other files of that folder, just as it does in the
        // repository.
        FileUtils.copyDirToDisk(XSLFolder, session.getNode(XSLFolder), diskXslFolder);

        // For example, a folder /apps/x and stylesheet /apps/x/main/t.xsl give main/t.xsl, which
        // is then resolved inside the temporary folder.
        String xslRelPath = PathUtils.getRelativePath(XSLFolder, XSLPath);
        String xslPath = FilenameUtils.concat(diskXslFolder, xslRelPath);// path of xsl file on disk
        Source xsl = new StreamSource(new File(xslPath));
        EnterpriseConfiguration entConfig = new EnterpriseConfiguration();
        ActivateSaxon.activate(entConfig);
        TransformerFactory factory = new EnterpriseTransformerFactory(entConfig);
        Transformer transformer = factory.newTransformer(xsl);
        // Errors and messages raised during the transform are caught by these listeners and are
        // appended to the log buffer in the finally block, whether the run succeeds or fails.
        xslTransformList.attachErrorListener(transformer);
        xslTransformList.attachMsgListener(transformer);

        Node fileNode = session.getNode(payLoadPath);
        Node contentNode = fileNode.getNode("jcr:content/renditions/original/jcr:content");
        if (contentNode == null) {
          throw new ApplicationException(
              "Unable to get binary stream for " + fileNode.getPath());
        }
        // The input is the binary of the asset's original rendition, read as a stream and handed
        // straight to the transformer.
        InputStream content = contentNode.getProperty("jcr:data").getBinary().getStream();

        Source source = new StreamSource(content);

        // The extension is applied here and again below. For a.docx with extension ".xml",
        // fileName becomes a.xml, removeExtension gives a, and the output file is output/a.xml. A
        // name with no dot, such as readme, keeps its name and becomes readme.xml.
        int index = fileName.lastIndexOf('.');
        if (index != -1)
          fileName = fileName.substring(0, index) + OUTPUT_FILE_EXTN;
        String diskOutputFolder = FilenameUtils.concat(diskXslFolder, "output");// $sling.home/genericXSL/generic<random>/output
        String diskOutputFile =
            FilenameUtils.concat(diskOutputFolder, FilenameUtils.removeExtension(fileName)
                + OUTPUT_FILE_EXTN);// $sling.home/genericXSL/generic<random>/output/<fileName><OUTPUT_FILE_EXTN>
        // The parent output folder is created before the transform writes the result file into it.
        new File(Paths.get(diskOutputFile).getParent().toString()).mkdirs();
        Result result = new StreamResult(new File(diskOutputFile));
        applyTransformation(source, result, transformer);// applies xsl transformation
        // The target folder is the destination dir plus the payload's base name. For example,
        // /content/dam/out with payload /content/dam/in/a.docx gives /content/dam/out/a.
        String outputPath = FilenameUtils.concat(DESTPATH, FilenameUtils.getBaseName(payLoadPath));// dam
                                                                                                     // path
                                                                                                     // where
                                                                                                     // dita
                                                                                                     // files
                                                                                                     // are
                                                                                                     // to
                                                                                                     // be
                                                                                                     // uploaded
        SaxParser parser = ProfileService.DEFAULT_PROFILE.schema.getSaxParser();
        // Everything under the output folder is copied to outputPath using the revision flag and
        // the default profile's SAX parser. Validation messages are gathered in validationBuffer,
        // which is added to the saved log afterward.
        FileUtils.copyDitaFilesToServer(new File(diskOutputFolder), diskOutputFolder, outputPath,
            resourceResolver, createRev, true, validationBuffer, parser);
        ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Success", logBuffer);
        ConversionOutput.setNodeProperty(session, historyNodePath, "outputPath", outputPath,
            logBuffer);
        ConversionOutput.setNodeProperty(session, historyNodePath, "outputDir", "true", logBuffer);
      } catch (Exception e) {
        log.warn("Error: Failed to apply xsl transformation for: ", e);
        logBuffer.append("Failed to apply xsl transformation " + e.getMessage());
        ConversionOutput.setNodeProperty(session, historyNodePath, STATUS, "Failed", logBuffer);
      } finally {
        logBuffer.append(xslTransformList.getErrorListenerLogs());
        logBuffer.append(xslTransformList.getMsgListenerLogs());
        logBuffer.append(validationBuffer);
        ConversionOutput.saveLogsToNode(logBuffer.toString(), historyNodePath, session);
        if (diskXslFolder != null) { // remove temp folder in sling_home/genericXSL
          File tempObj = new File(diskXslFolder);
          if (tempObj.exists()) {
            try {
              org.apache.commons.io.FileUtils.deleteDirectory(tempObj);
            } catch (Exception e) {
              log.info("Could not delete temp directory", e);
            }
          }
        }
      }
    } catch (LoginException | RepositoryException ex) {
      log.warn("Error: Could not open session", ex);
    }
  }

  /**
   * Applies XSL transformation on documents
   * 
   * @param source: Input for XSL transformation
   * @param result: Result after XSL transformation
   * @param transformer
   * @throws ApplicationException
   */
  private void applyTransformation(Source source, Result result, Transformer transformer)
      throws ApplicationException {

    // The transform runs with the transformer's own class loader as the thread's context loader,
    // so classes it looks up through that loader are found. The finally block puts the caller's
    // loader back even when the transform throws.
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread()
        .setContextClassLoader(transformer.getClass().getClassLoader());
    try {
      transformer.transform(source, result);
    } catch (Exception e) {
      throw new ApplicationException("Failed to apply transformation", e);// should be caught by caller
    } finally {
      Thread.currentThread().setContextClassLoader(contextClassLoader);
    }
  }

  /**
   * Filters assets to only those within the input dirs defined in config.
   * 
   * @param payLoadPath
   * @return -1 if payLoadPath is not withing input dirs; otherwise returns index to corresponding config
   */
  private int sourceDirIdx(String payLoadPath) {

    // Configs are tried in list order and the first whose input dir is a string prefix of the
    // payload path wins. For example, input dir /content/dam/in also matches
    // /content/dam/input/a.docx.
    for (int i = 0; i < inputDirs.size(); i++) {

      String sourceDir = inputDirs.get(i);

      if (payLoadPath.startsWith(sourceDir)) {
        return i;
      }
    }
    return -1;
  } 

  /**
   * Gets input/output folder paths from the generic conversion configs
   */
  private void getPaths(ResourceResolver resourceResolver) {
    // The casts are unchecked; each key is expected to hold a list of strings with the same length
    // as the others, because all six are read at one index.
    inputDirs = (List<String>) ConversionConfigs.genericConfigs.get("inputDirs");
    outputDirs = (List<String>) ConversionConfigs.genericConfigs.get("outputDirs");
    XSLFolders = (List<String>) ConversionConfigs.genericConfigs.get("XSLFolders");
    XSLPaths = (List<String>) ConversionConfigs.genericConfigs.get("XSLPaths");
    outputExts = (List<String>) ConversionConfigs.genericConfigs.get("outputExts");
    createRevs = (List<String>) ConversionConfigs.genericConfigs.get("createRevs");
  }

  protected void bindRepository(SlingRepository repository) {
    this.repository = repository;
  }

  protected void unbindRepository(SlingRepository repository) {
    if (this.repository == repository)
      this.repository = null;
  }

  protected void bindResolverFactory(ResourceResolverFactory resolverFactory) {
    this.resolverFactory = resolverFactory;
  }

  protected void unbindResolverFactory(ResourceResolverFactory factory) {
    if (this.resolverFactory == factory) {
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

  protected void bindPublishThreadManager(PublishThreadManager publishMgr) {
    this.publishThreadManager = publishMgr;
  }

  protected void unbindPublishThreadManager(PublishThreadManager publishMgr) {
    if (this.publishThreadManager == publishMgr) {
      this.publishThreadManager = null;
    }
  }
}
