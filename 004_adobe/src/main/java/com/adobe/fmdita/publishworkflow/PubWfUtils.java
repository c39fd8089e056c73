/*
 * Helpers for the publish workflow, run as an OSGi service whose dependencies the SCR container
 * injects through the bind and unbind methods at the end. They register the output-path
 * placeholder resolvers, build a context map from a map's repository properties, and choose the
 * output file name. They also run the DITA-to-JSON conversion and upload, and save a zip of a
 * temporary output directory into the repository. For the zip, zipTemporaryFiles makes a folder
 * under /var/dxml/temp, unlinks the previous output history entry, zips the directory on disk,
 * stores the zip as an nt:file, deletes the disk copy and records the repository path on the
 * PublishOutput.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.DxmlUtilityService;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.outputpathvariables.LanguageCode;
import com.adobe.fmdita.outputpathvariables.MapFileName;
import com.adobe.fmdita.outputpathvariables.MapParentPath;
import com.adobe.fmdita.outputpathvariables.MapTitle;
import com.adobe.fmdita.outputpathvariables.PathAfterLangFolder;
import com.adobe.fmdita.outputpathvariables.PresetName;
import com.adobe.fmdita.outputpathvariables.SystemDate;
import com.adobe.fmdita.outputpathvariables.SystemTime;
import com.adobe.fmdita.patternresolver.ResolverRegistry;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.UuidReference;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.core.service.XmlToJsonConversionService;
import com.adobe.model.XmlToJsonDto;
import com.day.cq.tagging.JcrTagManagerFactory;
import com.day.cq.tagging.TagManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.xerces.util.XMLCatalogResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Service(value = PubWfUtils.class)
@Component
public class PubWfUtils {

  /**
   * Each reference field is filled by the matching bind method and set back to null by its unbind
   * method, so it is only usable while the service is bound.
   */
  @Reference
  private DxmlUtilityService dxmlUtilityService;
  @Reference
  private SanitizeNodeName sanitizeNodeName;
  @Reference
  private XmlToJsonUtils xmlToJsonUtils;
  @Reference
  private ClosableResourceFactory closableResourceFactory;
  @Reference
  FMPSUtils fmpsUtils;

  private static final Logger log = LoggerFactory.getLogger(PubWfUtils.class);

  /**
   * Builds the tag manager on the resource resolver held by the given PageUtils.
   */
  public static TagManager getTagManager(PageUtils pageUtils, JcrTagManagerFactory tmf) {
    ResourceResolver resolver = pageUtils.getResourceResolver();
    return tmf.getTagManager(resolver);
  }

  /**
   * Maps eight placeholder tokens to their resolver objects on the shared default registry. Output
   * path patterns that contain these tokens can then be expanded.
   */
  public void registerPatternResolver() {
    ResolverRegistry resolverUtils = ResolverRegistry.defaultInstance();
    LanguageCode languagecode = new LanguageCode();
    resolverUtils.register("${language_code}", languagecode);

    MapFileName mapFileName = new MapFileName();
    resolverUtils.register("${map_filename}", mapFileName);

    MapTitle mapTitle = new MapTitle();
    resolverUtils.register("${map_title}", mapTitle);

    PathAfterLangFolder pathAfterLangFolder = new PathAfterLangFolder();
    resolverUtils.register("${path_after_langfolder}", pathAfterLangFolder);

    PresetName presetName = new PresetName();
    resolverUtils.register("${preset_name}", presetName);

    MapParentPath mapParentPath = new MapParentPath();
    resolverUtils.register("${map_parentpath}", mapParentPath);

    SystemDate systemDate = new SystemDate();
    resolverUtils.register("${system_date}", systemDate);

    SystemTime systemTime = new SystemTime();
    resolverUtils.register("${system_time}", systemTime);
  }

  /**
   * Returns "sourcepath" and "title", plus "presetname" only when the preset uses named output
   * metadata. A value is null when its property is missing. Every repository read happens before
   * the first put, so any exception leaves the map empty; the exception is logged, not thrown.
   */
  public Map<String, String> prepareContextInfo(String sourcePath, Preset output,
      Session session) {
    Map<String, String> context = new HashMap<>();
    String title = null;
    String presetname = null;
    try {
      Node mapNode = session.getNode(sourcePath + "/" + "jcr:content");
      if (mapNode.hasProperty("fmditaTitle")) {
        title = mapNode.getProperty("fmditaTitle").getValue().getString();
      }

      if (output.useNamedOutputMetadata) {
        Node outputPresetNode = Preset.getPresetNode(sourcePath, session, output.outputName);
        if (outputPresetNode.hasProperty("fmdita-outputTitle")) {
          presetname = outputPresetNode.getProperty("fmdita-outputTitle").getValue()
              .getString();
        }
        context.put("presetname", presetname);
      }
      context.put("sourcepath", sourcePath);
      context.put("title", title);
    } catch (Exception ex) {
      log.error("PublishWorkflowStep:prepareContextInfo() {}", ex.getMessage());
    }
    return context;
  }

  /**
   * Chooses among three names, each ending with the extension configured for the preset's output
   * type. With no preset file name and a UUID-style source reference, the name comes from
   * UuidReference.getInstance(). With no preset file name and a path reference, it is the node
   * name with dots replaced: "guide.ditamap" becomes "guide_ditamap" if the separator is "_".
   * Otherwise the preset file name loses its extension and is sanitised.
   */
  public String getFinalFileName(String sourcePath, Preset output,
      Map<OutputType, PresetProperties> presetsMap) {
    String extension = presetsMap.get(output.outputType).extension;
    String fileName;
    if (output.fileName.isEmpty()) {
      com.adobe.fmdita.uuid.Reference sourcePathRef = ReferenceFactory.getInstance()
          .getReference(null, sourcePath);
      if (sourcePathRef instanceof UuidReference) {
        com.adobe.fmdita.uuid.Reference newRef = UuidReference.getInstance();
        fileName = newRef.getString().concat(extension);
        return fileName;
      } else {
        fileName = PathUtils.getNodeName(sourcePath).replace(".", sanitizeNodeName.getSeparator());
        return fileName.concat(extension);
      }
    } else {
      fileName = FilenameUtils.removeExtension(output.fileName);
      fileName = dxmlUtilityService.sanitiseNodeNameAsPerTheConfig(fileName).concat(extension);
      return fileName;
    }
  }

  public void processJsonOutputDitaOT(String diskFilePath, XmlToJsonDto xmlToJsonDto)
      throws SAXException, RepositoryException, ParserConfigurationException {
    // The catalog resolver comes from the schema of the profile that governs the map's path, so
    // the conversion resolves DTDs the way that profile does.
    XMLCatalogResolver catalogResolver = ProfileService
        .getProfileByPath(xmlToJsonDto.getDitaMapRepoPath(),
            xmlToJsonDto.getResourceResolver().adaptTo(Session.class)).schema.getResolver();
    XmlToJsonConversionService xmlToJsonConversionService = new XmlToJsonConversionService(
        catalogResolver);
    // The mapping is stored on the DTO before conversion because the two xmlToJsonUtils calls
    // below read it from the DTO rather than taking it as an argument.
    Map<String, String> fileNameMapping = xmlToJsonUtils.getFileNameMapping(xmlToJsonDto);
    xmlToJsonDto.setFileNameMapping(fileNameMapping);
    xmlToJsonConversionService.convertDitaToJson(diskFilePath, fileNameMapping);
    xmlToJsonUtils.updateSourceToTargetPathMap(xmlToJsonDto);
    xmlToJsonUtils.processAndUploadJsonFiles(xmlToJsonDto);
  }

  /**
   * Failures to log in or to reach the repository are only logged, so the publish goes on without
   * a temp-file zip. A GuidesException from zipping on disk is not caught and reaches the caller.
   */
  void zipTemporaryFiles(String mapPath, Preset preset, String tempOutputDirectoryPath,
      PublishOutput publishOutput) {
    // The service-user resolver is closed when the block ends, which also ends the session taken
    // from it.
    try (ClosableResolver closableResolver = closableResourceFactory
        .getResolver("fmdita-serviceuser")) {

      Session session = closableResolver.getResolver().adaptTo(Session.class);
      String outputTitle = preset.outputTitle;
      String repoZipFileName = outputTitle + ".zip";
      String outputType = preset.outputType.toString().toLowerCase();
      String tempPathPresetType = "/var/dxml/temp/" + outputType;

      // Only the last level is created, so /var/dxml/temp/ itself must already exist.
      if (!session.nodeExists(tempPathPresetType)) {
        session.getNode("/var/dxml/temp/")
            .addNode(outputType, "sling:OrderedFolder");
      }
      String folderPathName = getFolderPathName(mapPath, session);

      // For map title "guide", output title "web" and a lower-cased type of "aemsite", this gives
      // /var/dxml/temp/aemsite/guide_web.
      String tempPath = tempPathPresetType + "/" + folderPathName + "_" + outputTitle;
      if (!session.nodeExists(tempPath)) {
        session.getNode(tempPathPresetType)
            .addNode(folderPathName + "_" + outputTitle, "sling:OrderedFolder");
      }

      // This must run before outputHistoryLink is overwritten below. It follows the old link to
      // clear the zip path on the previous history entry, which would otherwise point at a zip
      // that is about to be replaced.
      removeTempFilePathFromPreviousOutputHistory(session, tempPath);

      String repoZipFilePath = tempPath + "/" + repoZipFileName;
      Node tempFolderNode = session.getNode(tempPath);
      // These property changes stay pending until saveZipToRepository calls session.save().
      tempFolderNode.setProperty("mapPath", mapPath);
      tempFolderNode.setProperty("outputHistoryLink", preset.outputHistoryPath);
      String diskTempFilesZipPath = tempOutputDirectoryPath + ".zip";
      createZipOfTempDir(tempOutputDirectoryPath, diskTempFilesZipPath);
      saveZipToRepository(session, repoZipFileName, tempPath, diskTempFilesZipPath);
      // The disk zip is removed even if saving it to the repository failed, because
      // saveZipToRepository logs its errors instead of throwing.
      cleanUpZipFromDisk(diskTempFilesZipPath);
      publishOutput.setTempFileZipRepoPath(repoZipFilePath);
    } catch (LoginException | RepositoryException e) {
      log.warn("Failed to create temporary zip file ", e);
    }
  }

  /**
   * If the previous history node or its outputTempFilesZipPath property is gone, the
   * RepositoryException is logged and the new zip is still written. The removal is committed by
   * the later session.save().
   */
  private void removeTempFilePathFromPreviousOutputHistory(Session session, String tempPath) {
    Node previousOutputNode;
    try {
      if (session.nodeExists(tempPath)) {
        Node node = session.getNode(tempPath);
        if (node.hasProperty("outputHistoryLink")) {
          previousOutputNode = session.getNode(node.getProperty("outputHistoryLink").getString());
          previousOutputNode.getProperty("outputTempFilesZipPath").remove();
        }
      }
    } catch (RepositoryException e) {
      log.error("Error in removing tempfilePath from output history");
    }
  }

  private void cleanUpZipFromDisk(String diskTempFilesZipPath) {
    File zipFile = new File(diskTempFilesZipPath);
    if (zipFile.exists()) {
      zipFile.delete();
    }
  }

  /**
   * Any existing zip node is deleted first so addNode does not clash with a same-name sibling. The
   * binary goes into jcr:data of an nt:resource child. The single save also commits the folders
   * and properties set earlier on the same session.
   */
  private void saveZipToRepository(Session session, String repoZipFileName, String tempPath,
      String diskTempFilesZipPath) {
    String repoZipFilePath = tempPath + "/" + repoZipFileName;
    NodeUtils.deleteNode(session, repoZipFilePath, true);
    try (InputStream tempZipStream = Files.newInputStream(Paths.get(diskTempFilesZipPath))) {
      session.getNode(tempPath).addNode(repoZipFileName, "nt:file")
          .addNode("jcr:content", "nt:resource");

      ValueFactory factory = session.getValueFactory();
      Binary binary = factory.createBinary(tempZipStream);
      Value value = factory.createValue(binary);

      session.getNode(repoZipFilePath).getNode("jcr:content")
          .setProperty("jcr:data", value);

      session.save();
    } catch (Exception e) {
      log.warn("Failed to save temporary zip file to repository", e);

    }
  }

  /**
   * In UUID mode the folder is named after the map's UUID without its extension; otherwise it uses
   * the map title.
   */
  private String getFolderPathName(String mapPath, Session session) {
    String folderPathName;
    if (Environment.isUUID()) {
      folderPathName = FilenameUtils.removeExtension(getUUID(mapPath, session));
    } else {
      folderPathName = fmpsUtils.getMapTitle(mapPath);
    }
    return folderPathName;
  }

  /**
   * Package-private and marked for testing, so tests can replace the UUID lookup by overriding
   * this method.
   */
  @VisibleForTesting
  String getUUID(String path, Session session) {
    return UuidUtils.getUUID(path, session);
  }

  /**
   * Any IOException becomes an unchecked GuidesException without the original cause; the output
   * stream is closed either way.
   */
  private void createZipOfTempDir(String tempDirPath, String zipFilePath) {
    try (FileOutputStream fos = new FileOutputStream(zipFilePath)) {
      MiscUtils.zipFiles(Paths.get(tempDirPath), fos, null);
    } catch (IOException e) {
      throw new GuidesException("Unable to create a zip of temp directory");
    }
  }

  protected void bindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
    this.dxmlUtilityService = dxmlUtilityService;
  }

  /**
   * Each unbind clears its field only if it still holds the instance being unbound. A late unbind
   * of a replaced service therefore cannot wipe out the newly bound one.
   */
  protected void unbindDxmlUtilityService(DxmlUtilityService dxmlUtilityService) {
    if (this.dxmlUtilityService == dxmlUtilityService) {
      this.dxmlUtilityService = null;
    }
  }

  protected void bindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
    this.sanitizeNodeName = sanitizeNodeName;
  }

  protected void unbindSanitizeNodeName(SanitizeNodeName sanitizeNodeName) {
    if (this.sanitizeNodeName == sanitizeNodeName) {
      this.sanitizeNodeName = null;
    }
  }

  protected void bindXmlToJsonUtils(XmlToJsonUtils xmlToJsonUtils) {
    this.xmlToJsonUtils = xmlToJsonUtils;
  }

  protected void unbindXmlToJsonUtils(XmlToJsonUtils xmlToJsonUtils) {
    if (this.xmlToJsonUtils == xmlToJsonUtils) {
      this.xmlToJsonUtils = null;
    }
  }

  protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
    this.closableResourceFactory = closableResourceFactory;
  }

  protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
    if (this.closableResourceFactory == closableResourceFactory) {
      this.closableResourceFactory = null;
    }
  }

  protected void bindFmpsUtils(FMPSUtils fMPSUtils) {
    this.fmpsUtils = fMPSUtils;
  }

  protected void unbindFmpsUtils(FMPSUtils fMPSUtils) {
    if (this.fmpsUtils == fMPSUtils) {
      this.fmpsUtils = null;
    }
  }
}
