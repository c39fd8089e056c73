/*
 * Publishes processed DITA output as site pages in the JCR repository, either as a full or partial
 * map publish (publishSelectedTopics) or as single-topic pages (stpPublishSelectedTopics). A map
 * publish reads the map's table of contents, then calls calculateTargetLocation recursively to
 * record each topic's parent page path, page name, sibling order and TOC entry in the shared
 * NativeAemSitePublishingContextDto. Only after that are pages created, because link patching and
 * page naming read those maps. Each topic page is built from a JSON component file on disk, with
 * its src and href links rewritten. Later steps reorder siblings, hide left-over references,
 * delete orphans and write a navigation JSON onto the category page. savePagesInBatches counts
 * created pages in the context and saves the session every batch_count calls.
 */
package com.adobe.dxml.article.publish.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.dxml.article.publish.dto.NativeAEMSiteTOCItem;
import com.adobe.dxml.article.publish.dto.NativeAemSitePublishingContextDto;
import com.adobe.dxml.article.publish.singletopicpublishing.services.AemSiteStpPublishOutputReferencesService;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.SanitizeNodeName;
import com.adobe.fmdita.common.UrlUtil;
import com.adobe.fmdita.ditacore.MapDocument;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.publishworkflow.DitaTopicParser;
import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.dto.PresetDto;
import com.adobe.guides.core.dto.PresetPeerLinkItemDto;
import com.adobe.guides.core.dto.PresetPublishContextDto;
import com.adobe.guides.core.dto.StpConditionsBaseDto;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.dto.PublishConditionsDto;
import com.adobe.guides.html.HTMLParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;

import io.swagger.model.ApiPageRequest;
import io.swagger.model.ApiPageResponse;
import io.swagger.model.Content;
import io.swagger.model.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.tika.io.IOUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Component(service = NativeAemSitePublishing.class)
public class NativeAemSitePublishing {

  /**
   * Values written as the sitePublishType page property; only STP is written by this class.
   */
  enum sitePublishType {
    STP,
    FULLMAP,
    PARTIAL,
  }

  private static final Logger log = LoggerFactory.getLogger(NativeAemSitePublishing.class);

  /**
   * Encoding used to URI-encode repository image paths and to stream the navigation JSON into
   * binaries.
   */
  public static final String DOC_ENCODING = "UTF-8";
  /**
   * File in the context's directory path whose topic_list and topic_title entries are read by
   * getPublishInfoJson.
   */
  public static final String PUBLISH_INFO_FILENAME = "publish_info.json";
  /**
   * Publish-info key holding topic paths relative to the common ancestor; those not placed by the
   * TOC are published under the left-over references page.
   */
  public static final String TOPIC_LIST = "topic_list";
  /**
   * Publish-info key mapping relative topic paths to titles, used when page names are built from
   * titles.
   */
  public static final String TOPIC_TITLE = "topic_title";
  /**
   * Name of the child page under the root map output path that holds topics not placed by the TOC;
   * its toc property is set to no after publishing.
   */
  public static final String LEFT_OVER_REFERENCES = "__references__";
  /**
   * Page property on jcr:content that points to the category page path.
   */
  public static final String SITE_PATH = "sitePath";

  /**
   * Content attribute listing the names of the other attributes whose values hold paths or HTML
   * that need link patching.
   */
  public static final String PATH_ATTRIBUTES = "path-attributes";

  @Reference
  private DoxPageService pageService;

  @Reference
  private DitaTopicParser parser;

  @Reference
  private JsonUtils jsonUtils;

  /**
   * Stores, for each single-topic publish, the topic path, the page path and the conditions used.
   */
  @Reference
  AemSiteStpPublishOutputReferencesService stpOutputReferencesService;

  @Reference
  private HTMLParser htmlParser;

  /**
   * Tracks pages marked as published during a run and removes orphaned site pages afterwards.
   */
  @Reference
  private DeleteOrphanSitePages deleteOrphanSitePages;

  @Reference
  ConfigManagerUtil cfgMgr;

  /**
   * Produces valid and unique JCR node names for pages.
   */
  @Reference
  SanitizeNodeName sanitizeNodeName;

  /**
   * Number of savePagesInBatches calls between two session saves; set once in activate.
   */
  private int batch_count;

  private static final String AEMSITE_PAGELIMIT = "aemsite.pagelimit";

  @Activate
  protected void activate() {
    // PropertiesUtil.toInteger falls back to 500 when the config value is missing or not a number.
    batch_count = PropertiesUtil.toInteger(cfgMgr.getConfig(AEMSITE_PAGELIMIT), 500);
  }

  @VisibleForTesting
  JsonNode[] getJsonContent(File file) {
    try {
      FileInputStream fileInputStream = new FileInputStream(file);
      return jsonUtils.getObjectFromFileStream(fileInputStream, JsonNode[].class);
    } catch (IOException e) {
      log.error("Error while reading the file: {}", file.getName(), e);
    }
    return new JsonNode[0];
  }

  /**
   * Creates an empty page for a map entry or for a missing path segment. On success the page is
   * marked published, its properties are set and the batch counter advances; a null path skips the
   * source-derived properties in setPageProperties.
   */
  public void createPageForMap(
    ResourceResolver resolver,
    String pageName,
    String title,
    String destination,
    String folderTemplate,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
    String path
  ) throws RepositoryException {
    String description = "description";
    Page pageDto = new Page()
      .setName(pageName)
      .setTitle(title)
      .setDescription(description)
      .setPath(destination)
      .setTemplate(folderTemplate)
      .setSiblingOrder(new ArrayList<>())
      .setContent(new ArrayList<>());
    ApiPageRequest pageRequest = parsePostPageRequest(pageDto);
    ApiPageResponse pageResponse = pageService.createPage(resolver, pageRequest);

    // Only 200 and 201 count as success; any other status logs the response and the page is
    // neither marked published nor given properties.
    if (
      pageResponse.getStatus().getStatus() != 200 && pageResponse.getStatus().getStatus() != 201
    ) {
      log.error(
        "Error while creating page for map {} for executionID : {} : {}",
        pageName,
        nativeAemSitePublishingContextDto.getExecutionId(),
        pageResponse
      );
    } else {
      log.info(
        "Created page for map : {} for executionID : {}",
        pageName,
        nativeAemSitePublishingContextDto.getExecutionId()
      );
      // createPage places the page under destination, so its path is destination plus the page
      // name.
      String destinationOutputPath = PathUtils.appendPath(destination, pageName);
      deleteOrphanSitePages.markPageAsPublished(
        nativeAemSitePublishingContextDto,
        destinationOutputPath
      );
      setPageProperties(
        resolver.adaptTo(Session.class),
        destinationOutputPath,
        path,
        nativeAemSitePublishingContextDto,
        pageName
      );
      savePagesInBatches(resolver, nativeAemSitePublishingContextDto);
    }
    savePagesInBatches(resolver, nativeAemSitePublishingContextDto);
  }

  @VisibleForTesting
  ApiPageRequest parsePostPageRequest(Page pageDto) {
    ApiPageRequest apiPageRequest = new ApiPageRequest();
    apiPageRequest.setPage(pageDto);
    return apiPageRequest;
  }

  @VisibleForTesting
  Set<String> patchMultiMediaAssetLinks(
    ResourceResolver resolver,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
    Document doc,
    String topicPath,
    String topicPagePath
  ) {
    Set<String> images = new HashSet<>();
    Elements elements = doc.select("[src]");
    PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();
    for (Element element : elements) {
      String currentSrc = element.attr("src");
      // Empty and external sources are left unchanged.
      if (StringUtils.isEmpty(currentSrc) || UrlUtil.isExternalUrl(currentSrc)) {
        continue;
      }
      String absolutePath = PathUtils.getAbsolutePath(topicPath, currentSrc);
      if (!nativeAemSitePublishingContextDto.isResourceAvailable(absolutePath) && !presetDto.isStp()) {
        // Example: topic page /content/site/en/a/t and src images/x.png give the new src
        // /content/site/en/a/t/x.png, the same place uploadAssets copies the file to.
        absolutePath = FilenameUtils.separatorsToUnix(
          FilenameUtils.concat(topicPagePath, FilenameUtils.getName(currentSrc))
        );
        // Locates the topic inside the processed output directory by its path relative to the
        // common ancestor; the asset is then resolved against that location.
        String targetTopicPath = PathUtils.appendPath(
          nativeAemSitePublishingContextDto.getDirectoryPath(),
          PathUtils.getRelativePath(
            nativeAemSitePublishingContextDto.getCommonAncestor(),
            topicPath
          )
        );

        String resourcePath = PathUtils.getAbsolutePath(targetTopicPath, currentSrc);

        images.add(resourcePath);
        element.attr(
            "src",
            absolutePath
        );
        continue;
      }

      absolutePath = PathUtils.encodeURIComponent(absolutePath, DOC_ENCODING);

      // With a baseline, the version path comes from the context's map keyed by the encoded
      // absolute path; otherwise the plain path serves as the version path.
      String versionPath = !presetDto.getUseBaseline()
        ? absolutePath
        : nativeAemSitePublishingContextDto
        .getAllRefsVersionPathUsingBaseline()
        .get(absolutePath);

      // If encoding fails, the src is set to this empty string.
      String attributeValue = "";
      try {
        attributeValue =
          parser.processImage(
            resolver,
            DOC_ENCODING,
            null,
            absolutePath,
            versionPath,
            nativeAemSitePublishingContextDto.getRootMapOutputPath(),
            false
          );
      } catch (UnsupportedEncodingException e) {
        log.error("Unable to process image for path: {}", absolutePath, e);
      }

      element.attr("src", attributeValue);
    }
    return images;
  }

  public String getUuidFromPath(String topicPath, Session session) {
    return UuidUtils.getUUID(topicPath, session);
  }

  /**
   * Handles only links with data-attr-scope="peer", and only when the preset has a publish context
   * and V1 cross-map links are enabled. The href is resolved against the common ancestor to a
   * repository node. Its UUID and the source topic's UUID select the matching peer link item for
   * the xref id. Any exception, such as a missing target node, is logged and returns empty;
   * attributes already written stay on the element.
   */
  Optional<PresetPeerLinkItemDto> patchPeerLink(Element element, Session session, String topicPath, NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    try {
      String dataAttributeScope = element.attr("data-attr-scope");
      PresetPublishContextDto presetPublishContextDto = nativeAemSitePublishingContextDto.getPresetDto().getPresetPublishContextDto();
      if(!StringUtils.equals(dataAttributeScope, "peer") || presetPublishContextDto == null || !nativeAemSitePublishingContextDto.getPresetDto().isEnableV1CrossMap()) {
        return Optional.empty();
      }
      // FilenameUtils.concat returns the href itself when it is absolute, so absolute hrefs are
      // not prefixed with the common ancestor.
      String targetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(
        nativeAemSitePublishingContextDto.getCommonAncestor(),
        element.attr("href")));
      String topicUuid = UuidUtils.getUUIDFromNode(session.getNode(targetPath));
      String sourceUuid = getUuidFromPath(topicPath, session);
      String xrefId = element.attr("id");
      PresetPeerLinkItemDto peerLinkItem = presetPublishContextDto.getPeerLinkItemForXref(xrefId,  topicUuid, sourceUuid);
      // These data attributes are written even when no peer link item matches.
      element.attr("data-uuid", topicUuid);
      element.attr("data-scope", dataAttributeScope);
      element.attr("data-v1crossmap", "YES");
      // Whitespace-only link text counts as empty and also gets data-linktext.
      if(StringUtils.isEmpty(StringUtils.trimToEmpty(element.text()))) {
        element.attr("data-linktext", "YES");
      }
      if (peerLinkItem == null) {
        return Optional.empty();
      }

      // When the source or the item uses the latest version, the map id and preset attributes are
      // not written, though the item is still returned.
      if (presetPublishContextDto.getSource().isUseLatest() || peerLinkItem.isUseLatest()) {
        return Optional.of(peerLinkItem);
      }
      element.attr("data-mapid", peerLinkItem.getMapUUID());
      element.attr("data-preset", peerLinkItem.getPreset());
      element.attr("data-presetid", peerLinkItem.getPresetid());
      return Optional.of(peerLinkItem);
    } catch (Exception e) {
      log.error("Error while patching peer link for topic path: {}", topicPath, e);
    }
    return Optional.empty();
  }

  @VisibleForTesting
  void patchXrefLinks(
    Session session,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
    Document doc,
    String topicPath,
    Map<String, Set<String>> targetLocation,
    List<PresetPeerLinkItemDto> peerLinks
  )
    throws RepositoryException {
    Elements elements = doc.select("[href]");
    PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();

    for (Element element : elements) {
      String url = element.attr("href");
      // The split limit of 2 keeps later '#' characters in the bookmark: "a.dita#t#s" gives path
      // a.dita and bookmark t#s. A pure "#id" link has an empty path and is left unchanged.
      String currentSrc = url.split("#", 2)[0];
      String bookMark = url.split("#", 2).length > 1
        ? url.split("#", 2)[1]
        : "";
      if (!UrlUtil.isExternalUrl(url) && !StringUtils.isEmpty(currentSrc)) {
        Optional<PresetPeerLinkItemDto> peerLink = patchPeerLink(element, session, topicPath, nativeAemSitePublishingContextDto);
        if (peerLinks != null) {
          peerLink.ifPresent(peerLinks::add);
        }
        String absolutePath = PathUtils.getAbsolutePath(topicPath, currentSrc);
        // In a map publish, links to content that has no target location keep their original href;
        // single-topic mode does not need a location.
        if (targetLocation.get(absolutePath) == null && !presetDto.isStp()) {
          log.info(
            "Target location not found for the path: {} for executionID : {}",
            absolutePath,
            nativeAemSitePublishingContextDto.getExecutionId()
          );
          continue;
        }
        String nodeName = nativeAemSitePublishingContextDto.getOutputPageNameMap().get(absolutePath);
        // A page name already assigned by calculateTargetLocation takes precedence, so links match
        // the names of the created pages.
        nodeName = !StringUtils.isBlank(nodeName) ? nodeName : getPageNameToCreate(session,absolutePath, nativeAemSitePublishingContextDto);
        String finalLocation;
        if (presetDto.isStp()) {
            finalLocation = PathUtils.changeExtension(currentSrc, "html");
        } else {
            // Example: target location /content/site/en/b, page name t2 and bookmark sec1 give the
            // page path /content/site/en/b/t2 with an html extension, followed by #sec1. When a
            // target has several locations, whichever the set yields first is used.
            finalLocation =
                    PathUtils.changeExtension(
                        FilenameUtils.separatorsToUnix(
                            FilenameUtils.concat(targetLocation.get(absolutePath).iterator().next(), nodeName)
                        ), "html"
                    );
        }
        finalLocation = FilenameUtils.separatorsToUnix(finalLocation);
        finalLocation =
          StringUtils.isNotBlank(bookMark)
            ? finalLocation.concat(new StringBuilder("#").append(bookMark).toString())
            : finalLocation;
        element.attr(
            "href",
            finalLocation
        );
      }
    }
  }

  /**
   * Matches any text containing a '<', at least one non-'>' character and a '>'; DOTALL lets it
   * span lines. "<p>x</p>" matches, "images/a.png" does not.
   */
  public boolean isValidHtml(String html) {
    final  Pattern HTML_PATTERN  =  Pattern . compile (
            ".*\\<[^>]+>.*" ,
            Pattern . DOTALL );
    return  HTML_PATTERN .matcher (html). matches ();
  }

  @VisibleForTesting
  Set<String> patchLinks(
    ResourceResolver resolver,
    Session session,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
    Content content,
    String topicPath,
    String topicPagePath,
    Map<String, Set<String>> targetLocation,
    List<PresetPeerLinkItemDto> peerLinks
  )
    throws RepositoryException {
    Set<String> resources = new HashSet<>();
    List<String> pathAttrs = new ArrayList<>();
    if (content.getAttrs().get(PATH_ATTRIBUTES) != null) {
      pathAttrs = (List<String>) content.getAttrs().get(PATH_ATTRIBUTES);
    }

    // Content without path attributes is left untouched and contributes no assets.
    if (pathAttrs.isEmpty()) {
      return new HashSet<>();
    }
    for (String attr : pathAttrs) {
      // Listed attributes that are absent from the content are skipped.
      if (content.getAttrs().get(attr) == null) {
        continue;
      }

      String textString = content.getAttrs().get(attr).toString();

      boolean isValidHtmlString = isValidHtml(textString);
      Document doc;

      if (!isValidHtmlString) {
        if (FileUtils.isDitaAsset(textString)) {
          // Example: "topics/t.dita" becomes <div href=topics/t.dita></div>, so patchXrefLinks
          // sees it as a link.
          textString = new StringBuilder("<div href=").append(textString).append("></div>").toString();
        } else {
          textString = new StringBuilder("<div src=").append(textString).append("></div>").toString();
        }
      }

      doc = htmlParser.loadFromString(textString);
      resources.addAll(
        patchMultiMediaAssetLinks(
          resolver,
          nativeAemSitePublishingContextDto,
          doc,
          topicPath,
          topicPagePath
        )
      );
      patchXrefLinks(
        session,
        nativeAemSitePublishingContextDto,
        doc,
        topicPath,
        targetLocation,
        peerLinks
      );
      // Pretty printing is turned off so that the serialized HTML does not gain indentation or
      // line breaks.
      doc.outputSettings().prettyPrint(false);
      Object object = doc.getElementsByTag("body").html();
      if (!isValidHtmlString) {
        if (doc.getElementsByAttribute("href").size() > 0) {
          object = doc.getElementsByAttribute("href").first().attr("href");
        } else if (doc.getElementsByAttribute("src").size() > 0) {
          object = doc.getElementsByAttribute("src").first().attr("src");
        } else {
            // If the wrapper carries neither attribute after parsing, the attribute value becomes
            // an empty string.
            log.info("Error in parsing content for topic path {}", topicPath);
            object = "";
        }
      }
      content.putAttrsItem(attr, object);
    }
    return resources;
  }

  @VisibleForTesting
  String getTitle(Content content, String defaultTitle) {
    if (content.getAttrs().get("text") != null) {
      return content.getAttrs().get("text").toString();
    }
    if (content.getAttrs().get("jcr:title") != null) {
      return content.getAttrs().get("jcr:title").toString();
    }
    return defaultTitle;
  }

  @VisibleForTesting
  public void createStpPageForSelectedTopic(
          ResourceResolver resolver,
          String topicPath,
          String destination,
          NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
    try {
      createPageForSelectedTopic(resolver, topicPath, destination, nativeAemSitePublishingContextDto);
      resolver.adaptTo(Session.class).save();
    } catch (Exception e) {
      log.error("Error while publishing the topic: {}", topicPath, e);
    }
  }

  @VisibleForTesting
  Set<String> createPageForSelectedTopic(
    ResourceResolver resolver,
    String topicPath,
    String destination,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
    Set<String> resources = new HashSet<>();
    try {
      log.info(
        "Starting creating page for executionID : {} having topic path : {} ",
        nativeAemSitePublishingContextDto.getExecutionId(),
        topicPath
      );
      Session session = resolver.adaptTo(Session.class);
      PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();
      // Destinations such as nested TOC levels or the left-over references page may not exist yet,
      // so their container pages are created level by level.
      if (!session.nodeExists(destination)) {
        createRequiredMapPages(
          resolver,
          destination,
          nativeAemSitePublishingContextDto
        );
      }
      String topicPathInDirectory = PathUtils.appendPath(
        nativeAemSitePublishingContextDto.getDirectoryPath(),
        PathUtils.getRelativePath(
          nativeAemSitePublishingContextDto.getCommonAncestor(),
          topicPath
        )
      );
      // The processed component file mirrors the topic's path relative to the common ancestor,
      // with a json extension.
      File file = new File(PathUtils.changeExtension(topicPathInDirectory, "json"));
      String name = "";
      // In single-topic mode the page name is the sanitized preset output name; otherwise it is
      // the name assigned during target location calculation, or one computed now.
      if (presetDto.isStp()) {
        name = sanitizeNodeName.getValidNodeName(presetDto.getOutputName());
      } else {
          name = nativeAemSitePublishingContextDto.getOutputPageNameMap().get(topicPath);
          name = StringUtils.isBlank(name) ? getPageNameToCreate(session, topicPath, nativeAemSitePublishingContextDto) : name;
      }
      String topicPagePath = FilenameUtils.separatorsToUnix(
        FilenameUtils.concat(destination, name)
      );
      String title = "";
      // The TOC entry's title is the starting title; a title component in the JSON replaces it.
      if (nativeAemSitePublishingContextDto.getEntryForTargetLocation(topicPath) != null) {
          title = nativeAemSitePublishingContextDto.getEntryForTargetLocation(topicPath).getTitle();
      }
      JsonNode[] jsonContentArray = getJsonContent(file);
      List<Content> contents = new ArrayList<>();
      List<PresetPeerLinkItemDto> peerLinks = new ArrayList<>();
      for (JsonNode jsonNode : jsonContentArray) {
        Content content = jsonUtils.getObjectFromJson(jsonNode, Content.class);
        if (content.getType().equals("core/wcm/components/title/v2/title")) {
          title = getTitle(content, "");
        } else {
          Set<String> imagePaths = patchLinks(
            resolver,
            session,
            nativeAemSitePublishingContextDto,
            content,
            topicPath,
            topicPagePath,
            nativeAemSitePublishingContextDto.getTargetLocation(),
              peerLinks
          );
          resources.addAll(imagePaths);
          contents.add(content);
        }
      }
      String description = "description";

      // Single-topic pages take their name and title from the preset output settings, overriding
      // any title component.
      if (presetDto.isStp()) {
        name = presetDto.getOutputName();
        title = presetDto.getOutputTitle();
      }

      // An empty title falls back to the page name.
      title = title.equals("") ? name : title;

      Page pageDto = new Page()
      .setName(name)
      .setTitle(title)
      .setDescription(description)
      .setPath(destination)
      .setTemplate(presetDto.getPageTemplatePath())
      .setSiblingOrder(new ArrayList<>())
      .setContent(contents);
      ApiPageRequest pageRequest = parsePostPageRequest(pageDto);
      ApiPageResponse pageResponse = pageService.createPage(resolver, pageRequest);
      // The destination is queued for sibling reordering even when page creation fails.
      nativeAemSitePublishingContextDto.addUnorderedNodes(destination);

      if (
        pageResponse.getStatus().getStatus() != 200 &&
        pageResponse.getStatus().getStatus() != 201
      ) {
        log.error("Error while creating page with topic path : {} for executionID : {} {}", topicPath, nativeAemSitePublishingContextDto.getExecutionId(), pageResponse);
      } else {
        log.info(
            "Created page for executionID : {} having topic path : {} ",
            nativeAemSitePublishingContextDto.getExecutionId(),
            topicPath
      );
        String destinationOutputPath = PathUtils.appendPath(destination, name);
        deleteOrphanSitePages.markPageAsPublished(
          nativeAemSitePublishingContextDto,
          destinationOutputPath
        );
        setPageProperties(
          session,
          destinationOutputPath,
          topicPath,
          nativeAemSitePublishingContextDto,
          name
        );
        setMetaDataProperties(
                session,
                destinationOutputPath,
                topicPath,
                nativeAemSitePublishingContextDto
        );
        savePagesInBatches(resolver, nativeAemSitePublishingContextDto);
      }

      // Runs whatever the creation status; if the page node does not exist, the lookup throws and
      // the outer catch logs it.
      createPeerLinkNode(resolver, topicPagePath, peerLinks);

    } catch (Exception e) {
      log.error("Error while publishing the topic: {} for executionID : {}",
              topicPath, nativeAemSitePublishingContextDto.getExecutionId(), e);
    }
    return resources;
  }

  /**
   * Syncs the page's peerlinks child node with the peer topic UUIDs: one nt:unstructured child per
   * UUID, named after it and carrying a peeruuid property. Duplicate UUIDs collapse into one
   * child, and a null list counts as empty. Example: existing children u1 and u2 with links to u2
   * and u3 remove u1, keep u2 and add u3.
   */
  public void createPeerLinkNode(ResourceResolver resolver, String topicPagePath, List<PresetPeerLinkItemDto> peerLinks ) throws RepositoryException {
    if(peerLinks == null) {
      peerLinks = new ArrayList<>();
    }
    Set<String> peerLinksSet = new HashSet<>();
    for(PresetPeerLinkItemDto peerLink : peerLinks) {
      peerLinksSet.add(peerLink.getTopicUUID());
    }
    String PEER_LINKS = "peerlinks";
    Session session = resolver.adaptTo(Session.class);
    Node topicPageNode = session.getNode(topicPagePath);
    Node peerLinkNode = topicPageNode.hasNode(PEER_LINKS) ? topicPageNode.getNode(PEER_LINKS) : null;
    // With no links and no existing node, nothing is written.
    if(peerLinkNode == null && peerLinks.isEmpty()) {
      return;
    }

    // With no links but an existing node, the whole peerlinks node is removed.
    if(peerLinks.isEmpty()) {
      log.info("Removing peer link node for topic page: {}", topicPagePath);
      peerLinkNode.remove();
      return;
    }
    log.info("Creating {} peer link node for topic page: {}", peerLinks.size(), topicPagePath);
    Set<String> oldPeerLinks = new HashSet<>();
    if(peerLinkNode != null) {
      NodeIterator childNodes = peerLinkNode.getNodes();
      while (childNodes.hasNext()) {
        Node childNode = childNodes.nextNode();
        if(!peerLinksSet.contains(childNode.getName())) {
          log.info("Removing peer link node: {}", childNode.getName());
          childNode.remove();
        } else {
          oldPeerLinks.add(childNode.getName());
        }
      }
    } else {
      peerLinkNode = topicPageNode.addNode(PEER_LINKS, "nt:unstructured");
    }
    for (String peerUuid : peerLinksSet) {
      if(!oldPeerLinks.contains(peerUuid)) {
        log.info("Adding peer link node: {}", peerUuid);
        Node peerLink = peerLinkNode.addNode(peerUuid, "nt:unstructured");
        peerLink.setProperty("peeruuid", peerUuid);
      }
    }
  }

  /**
   * Uploads each collected asset once for every target location of its topic, to
   * targetLocation/pageName/fileName, the path patchMultiMediaAssetLinks wrote into the src.
   * Example: location /content/site/en/a, page name t and file /tmp/out/a/images/x.png upload to
   * /content/site/en/a/t/x.png as image/png. A failure on one resource is logged and the loop
   * continues.
   */
  public void uploadAssets(
    ResourceResolver resolver,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
    Map<String, Set<String>> resourceMap,
    IAssetUploader uploader
  ) {
    if (resourceMap == null) return;

    Session session = resolver.adaptTo(Session.class);
    PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();

    resourceMap.forEach(
      (topicPath, resources) -> {
        for (String resourcePath : resources) {
          try {
              Set<String> targetLocationSet = nativeAemSitePublishingContextDto.getFromTargetLocation(topicPath);
              if(targetLocationSet != null) {
                String name = getPageNameToCreate(session, topicPath, nativeAemSitePublishingContextDto);
                for(String targetLocation : targetLocationSet) {
                  String path = FilenameUtils.separatorsToUnix(
                    FilenameUtils.concat(
                      FilenameUtils.concat(targetLocation, name),
                      FilenameUtils.getName(resourcePath)
                    )
                  );
                  FileInputStream fileInputStream = new FileInputStream(resourcePath);
                  uploader.upload(
                    fileInputStream,
                    path,
                    getImageMimeType(FilenameUtils.getName(resourcePath))
                  );
                }
              } else {
                // Returning from the lambda skips the remaining resources of this topic only;
                // other topics are still processed.
                return;
              }
          } catch (Exception e) {
            log.error("Error while uploading asset: {}", resourcePath, e);
          }
        }
      }
    );
  }

  @VisibleForTesting
  void setMetaDataProperties(
          Session session,
          String outputPath,
          String topicPath,
          NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
    try {
          String jcrPath = PathUtils.appendPath(outputPath, "jcr:content");
          Node node = session.getNode(jcrPath);
          PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();
          String metadataPropPath = PathUtils.appendPath(
                  topicPath,
                  "jcr:content/metadata"
          );
          boolean useMapMetadataProps = presetDto.getPassDITAMapMetadata();
          if (useMapMetadataProps) {
            metadataPropPath = PathUtils.appendPath(nativeAemSitePublishingContextDto.getRootMapPath(), "jcr:content/metadata");
          }
          for (String prop : presetDto.getMetadataList()) {
            Node metadataNode = session.getNode(metadataPropPath);
            if (metadataNode.hasProperty(prop)) {
              node.setProperty(prop, metadataNode.getProperty(prop).getString());
            }
          }
    } catch (Exception e) {
      log.error("Error while setting metadata properties for topic path: {} for executionID : {}",
              topicPath, nativeAemSitePublishingContextDto.getExecutionId(), e);
    }
  }

  @VisibleForTesting
  void setPageProperties(
    Session session,
    String pagePath,
    String topicPath,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
    String pageTitle
  ) throws RepositoryException {
    String jcrPath = PathUtils.appendPath(pagePath, "jcr:content");
    PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();
    Node node = session.getNode(jcrPath);
    if (topicPath != null && session.nodeExists(topicPath)) {
      node.setProperty("basePath", nativeAemSitePublishingContextDto.getRootMapPath());
      node.setProperty("cq:lastModified", Calendar.getInstance());
      node.setProperty("cq:lastModifiedBy", session.getUserID());
      node.setProperty("cq:template", presetDto.getPageTemplatePath());
      node.setProperty("effectiveSourcePath", topicPath);
      node.setProperty("fmUuidOfSource", UuidUtils.getUUIDFromNode(session.getNode(topicPath)));
      node.setProperty("topicUUID", UuidUtils.getUUIDFromNode(session.getNode(topicPath)));
      node.setProperty("indexPath", presetDto.getTargetPath());
      node.setProperty("mapID", nativeAemSitePublishingContextDto.getRootMapOutputPath());

      // rootMapUUID holds the root map's UUID in cloud or UUID environments and the root map path
      // otherwise, while mapUUID below is always the UUID.
      if(Environment.isCLOUD() || Environment.isUUID()) {
        node.setProperty("rootMapUUID", UuidUtils.getUUIDFromNode(session.getNode(nativeAemSitePublishingContextDto.getRootMapPath())));
      } else {
        node.setProperty("rootMapUUID", nativeAemSitePublishingContextDto.getRootMapPath());
      }

      node.setProperty("mapUUID", UuidUtils.getUUIDFromNode(session.getNode(nativeAemSitePublishingContextDto.getRootMapPath())));
      node.setProperty("mapParent", nativeAemSitePublishingContextDto.getRootMapPath());
      node.setProperty("preset", presetDto.getOutputName());
      // preset and presetid both receive the preset output name.
      node.setProperty("presetid", presetDto.getOutputName());
      node.setProperty("sourcePath", topicPath);
        node.setProperty("siteTitle", FilenameUtils.getName(nativeAemSitePublishingContextDto.getRootMapOutputPath()));
        node.setProperty("uuid", FileUtils.getFileName(topicPath));
    }
    node.setProperty("sitePath", nativeAemSitePublishingContextDto.getOutputCategoryPath());
    node.setProperty("aiChatEnabled", nativeAemSitePublishingContextDto.getPresetDto().getConversationalSearchEnabled());
    if (nativeAemSitePublishingContextDto.getEntryForTargetLocation(topicPath) != null) {
        setAttributesInPageProperties(node, nativeAemSitePublishingContextDto.getEntryForTargetLocation(topicPath));
    }
  }

  @VisibleForTesting
  void setAttributesInPageProperties(
    Node jcrContentNode,
    MapTOCEntry tocEntry
  ) {
    try {
      Map<String, Function<MapTOCEntry, String>> propertyGetters = new HashMap<>();
      propertyGetters.put("audience", MapTOCEntry::getAudience);
      propertyGetters.put("product", MapTOCEntry::getProduct);
      propertyGetters.put("platform", MapTOCEntry::getPlatform);
      propertyGetters.put("localName", MapTOCEntry::getLocalName);
      propertyGetters.put("deliveryTarget", MapTOCEntry::getDeliveryTarget);
      propertyGetters.put("search", MapTOCEntry::getSearch);
      propertyGetters.put("toc", MapTOCEntry::getTOC);
      propertyGetters.put("locktitle", MapTOCEntry::getLockTitle);
      propertyGetters.put("navtitle", MapTOCEntry::getNavTitle);

      for(Map.Entry<String, Function<MapTOCEntry, String>> entry : propertyGetters.entrySet()) {
        String value = entry.getValue().apply(tocEntry);
        if(StringUtils.isNotBlank(value)) {
          jcrContentNode.setProperty(entry.getKey(), value);
        } else {
          NodeUtils.removePropertyIfExists(jcrContentNode, entry.getKey());
        }
      }

      // search and toc are kept only when the entry is excluded from search or from the TOC.
      // Example: a toc value of "no" with the exclude-from-TOC flag false is still removed.
      if(!tocEntry.getExcludeFromSearch()) {
        NodeUtils.removePropertyIfExists(jcrContentNode, "search");
      }
      if(!tocEntry.getExcludeFromTOC()) {
        NodeUtils.removePropertyIfExists(jcrContentNode, "toc");
      }
    } catch (RepositoryException e) {
        log.error("Error in saving attributes in page properties", e);
    }
  }

    @VisibleForTesting
    void setPagePropertiesForStp(
            Session session,
            NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
            String topicPath
    ) throws RepositoryException {
        String pagePath = PathUtils.appendPath(nativeAemSitePublishingContextDto.getPresetDto().getTargetPath(), nativeAemSitePublishingContextDto.getPresetDto().getOutputName());
        String jcrPath = PathUtils.appendPath(pagePath, "jcr:content");
        Node node = session.getNode(jcrPath);
        node.setProperty(SITE_PATH, nativeAemSitePublishingContextDto.getOutputCategoryPath());
        node.setProperty("sitePublishType", sitePublishType.STP.toString());
        node.setProperty("targetPath", nativeAemSitePublishingContextDto.getPresetDto().getTargetPath());
        node.setProperty("outputName", nativeAemSitePublishingContextDto.getPresetDto().getOutputName());
        node.setProperty("pagePath", pagePath);
        node.setProperty("sourcePath", topicPath);
        node.setProperty("cq:lastModified", Calendar.getInstance());
        node.setProperty("cq:lastModifiedBy", session.getUserID());
        node.setProperty("topicUUID", UuidUtils.getUUIDFromNode(session.getNode(topicPath)));
    }

  /**
   * Creates any missing container pages between the root map output path and targetLocation, one
   * per path segment, each named and titled after its segment and with no source path. Example: a
   * relative path of guide/ch1 creates guide, then ch1 inside it.
   */
  public void createRequiredMapPages(
    ResourceResolver resolver,
    String targetLocation,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  )
    throws RepositoryException {
    boolean isDirty = false;
    String basePath = nativeAemSitePublishingContextDto.getRootMapOutputPath();
    String relativePathToCreate = FilenameUtils.separatorsToUnix(
      PathUtils.getRelativePath(basePath, targetLocation)
    );
    // Each path segment between the root map output path and the target becomes one page level,
    // created in order from the top.
    String[] pages = relativePathToCreate.split("/");
    Session session = resolver.adaptTo(Session.class);
    Node containingNode = session.getNode(basePath);

    if (pages.length > 0) {
      Node current = containingNode;

      for (String page : pages) {
        // Empty segments, produced by leading or doubled slashes, are skipped.
        if (page.length() > 0) {
          if (!current.hasNode(page)) {
            String currentPath = current.getPath();

            createPageForMap(
              resolver,
              page,
              page,
              currentPath,
              nativeAemSitePublishingContextDto.getPresetDto().getPageTemplatePath(),
              nativeAemSitePublishingContextDto,
              null
            );
            isDirty = true;
          }

          // Descends only when the page now exists, so after a failed creation later segments are
          // created under the last existing page.
          if (current.hasNode(page)) current = current.getNode(page);
        }
      }
    }
    if (isDirty) {
      savePagesInBatches(resolver, nativeAemSitePublishingContextDto);
    }
  }

  /**
   * Derives a base name from the title or the href, following the preset's page-name setting, and
   * makes it unique among the paths already recorded under parentPath. When that yields only the
   * separator and system-defined names are configured, a name based on the entry's child entries
   * is used instead.
   */
  public String getUniquePageName(String title, String href, String parentPath, MapTOCEntry entry, NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    boolean useTopicTitle = nativeAemSitePublishingContextDto.getPresetDto().getCreatePagenameUsing().equals("title");

    String uniquePageName = sanitizeNodeName.getPageNameBySetting(title, href, useTopicTitle);

    uniquePageName =
            sanitizeNodeName.getUniqueValidNodeName(
                    uniquePageName,
                    parentPath,
                    nativeAemSitePublishingContextDto.getOutputPagePathMap()
            );

    //Generating system defined page names only if title is also empty for a particular topic
    if(
        sanitizeNodeName.getUseSystemDefinedPageNameConfig()
                && uniquePageName.equals(sanitizeNodeName.getSeparator())
    ) {
      uniquePageName = sanitizeNodeName.getValidNodeNameBasedOnChildEntries(uniquePageName, entry, useTopicTitle);
    }

    return uniquePageName;
  }

  /**
   * Walks one TOC entry and its subtree and records where each page goes: target location, output
   * page path and name, TOC entry and the sibling order of its children. Returns true when this
   * entry or any descendant is publishable. Entries with a non-DITA href are dropped. An entry
   * without an href acts as a heading: its title stands in for the path and it is not publishable
   * itself. Non-peer submaps are expanded from their own TOC, with paths resolved against the
   * submap.
   */
  public boolean calculateTargetLocation(
    MapTOCEntry entry,
    String targetPath,
    String rootMapPath,
    Session session,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  )
    throws RepositoryException, IOException, ParserConfigurationException, DitaException, SAXException {
    if (entry == null) {
      return false;
    }

    String fileRefPath = entry.getHref();
    if (StringUtils.isNotEmpty(fileRefPath) && !FileUtils.isDitaAsset(fileRefPath))
      return false;
    boolean currentEntryPublishable = true;
    if (StringUtils.isBlank(fileRefPath)) {
      fileRefPath = entry.getTitle();
      currentEntryPublishable = false;
    }

    // When both href and title are empty, a generated unique name is used as the path key.
    if (fileRefPath.equals("")) {
        fileRefPath = getUniquePageName(entry.getTitle(), entry.getHref(), targetPath, entry, nativeAemSitePublishingContextDto);
    }

    String absolutePath = PathUtils.getAbsolutePath(rootMapPath, fileRefPath);

    String nodeName = getPageNameToCreate(session,absolutePath, nativeAemSitePublishingContextDto);

    String finalLocation =
      FilenameUtils.separatorsToUnix(FilenameUtils.concat(targetPath, nodeName));

    // If another entry already claimed this page path, a unique name is derived from the node's
    // fmditaTitle and the path is rebuilt.
    if (nativeAemSitePublishingContextDto.getOutputPagePathMap().containsKey(finalLocation)) {
      String title = NodeUtils.getStringProperty(session.getNode(absolutePath).getNode("jcr:content"), "fmditaTitle", "");
      nodeName =
              getUniquePageName(
                      title,
                          entry.getHref(),
                          targetPath,
                          entry,
                          nativeAemSitePublishingContextDto
              );

        finalLocation =
                FilenameUtils.separatorsToUnix(FilenameUtils.concat(targetPath, nodeName));
    }

    // Child names are recorded under this page's name so that reorderPages can order the children
    // later.
    saveSiblingOrder(session, nodeName, rootMapPath, entry.getEntries(), nativeAemSitePublishingContextDto);

    nativeAemSitePublishingContextDto.addTargetLocation(absolutePath, targetPath);
    nativeAemSitePublishingContextDto.addToOutputPagePathMap(finalLocation, absolutePath);
    nativeAemSitePublishingContextDto.addToOutputPageNameMap(absolutePath, nodeName);
    nativeAemSitePublishingContextDto.addEntryForTargetLocation(absolutePath, entry);
    boolean childEntryPublishable = false;

    // The recursive call comes before the || so that every child is visited, not just those before
    // the first publishable one.
    for (MapTOCEntry currEntry: entry.getEntries()) {
        childEntryPublishable = calculateTargetLocation(
                currEntry,
                finalLocation,
                rootMapPath,
                session,
                nativeAemSitePublishingContextDto
        ) || childEntryPublishable;
      }

    // An entry with a null scope is not expanded as a submap.
    if (FileUtils.isDitaMapExtension(absolutePath) && entry.getScope() != null && !entry.getScope().equalsIgnoreCase("peer")) {
      List<MapTOCEntry> entries = getMapTOCEntriesFromContent(
        session,
        absolutePath
      );
      saveSiblingOrder(
          session,
          nodeName,
          absolutePath,
          entries,
          nativeAemSitePublishingContextDto
      );
      for (MapTOCEntry tocEntry : entries) {
        childEntryPublishable = calculateTargetLocation(
                tocEntry,
                finalLocation,
                absolutePath,
                session,
                nativeAemSitePublishingContextDto
        ) || childEntryPublishable;
      }
    }

    // Headings with nothing publishable beneath them lose their target location, so no page is
    // created for them; the output page maps keep the entry.
    if (
      !currentEntryPublishable &&
      !childEntryPublishable
    ) {
        nativeAemSitePublishingContextDto.removeFromTargetLocation(absolutePath, targetPath);
    }

    if (
      !currentEntryPublishable &&
      !childEntryPublishable
    ) {
      return false;
    }

    return true;
  }

    /**
     * Publishes each selected topic to a single page at the preset target path. For each topic it
     * writes the single-topic properties and stores a reference that pairs the topic and page with
     * its conditions: the ditaval list and the condition tree. The session is saved once after all
     * topics; an exception from setPagePropertiesForStp stops the loop before that save.
     */
    public void stpPublishSelectedTopics(
            ResourceResolver resolver,
            NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
    ) throws RepositoryException, IOException{
        Session session = resolver.adaptTo(Session.class);
        PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();
        List<String> selectedTopics = presetDto.getTopicsSelectedToPublish();
        processCategoryPage(session, nativeAemSitePublishingContextDto);
        String targetPath = presetDto.getTargetPath();

        for(String topicPath : selectedTopics) {
            // Every selected topic gets the same destination: the target path with Unix
            // separators.
            String finalLocation = FilenameUtils.separatorsToUnix(
                    targetPath
            );
            createStpPageForSelectedTopic(
                    resolver,
                    topicPath,
                    finalLocation,
                    nativeAemSitePublishingContextDto
            );

            setPagePropertiesForStp(
                    session,
                    nativeAemSitePublishingContextDto,
                    topicPath
            );

            String pagePath = FilenameUtils.separatorsToUnix(
                    FilenameUtils.concat(nativeAemSitePublishingContextDto.getPresetDto().getTargetPath(), nativeAemSitePublishingContextDto.getPresetDto().getOutputName())
            );

            List<String> ditavalPaths = new ArrayList<>();
            List<StpConditionsBaseDto> stpConditions = new ArrayList<>();

            if (presetDto.getDitaValPathList() != null) {
                ditavalPaths = Arrays.asList(presetDto.getDitaValPathList());
            }
            if (presetDto.getStpConditions() != null) {
                stpConditions = presetDto.getStpConditions();
            }

            PublishConditionsDto publishConditionsDto = new PublishConditionsDto();
            HashMap<String, Object> conditionMap = buildStpConditionsMapForBTree(stpConditions);

            publishConditionsDto.setConditions(conditionMap);
            publishConditionsDto.setDitaval(ditavalPaths);
            stpOutputReferencesService.storeStpReference(topicPath, pagePath, publishConditionsDto);
        }
        session.save();
    }

    @VisibleForTesting
    HashMap<String, Object> buildStpConditionsMapForBTree(List<StpConditionsBaseDto> conditions) {
        HashMap<String, Object> conditionMap = new HashMap<String, Object>();

        for (StpConditionsBaseDto condition : conditions) {
            HashMap<String, Object> obj = new HashMap<>();
            if (conditionMap.containsKey(condition.attribute)) {
                obj = (HashMap<String, Object>) conditionMap.get(condition.attribute);
            }
            HashMap<String, Object> actionMap = new HashMap<String, Object>();
            actionMap.put("action", condition.action);
            obj.put(condition.value, actionMap);
            conditionMap.put(condition.attribute, obj);
        }

        return conditionMap;
    }

    /**
     * Lists the paths of all pages below targetPath, limited to pages of this root map when
     * orphans are deleted per root map rather than in general. A query failure is logged and the
     * paths collected so far are returned.
     */
    public List<String> getExisitingPages(
            Session session,
            String targetPath,
            NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto,
            String rootMapUUID
    ) {
        List<String> existingPages = new ArrayList<>();
        // In MessageFormat a doubled quote prints one quote, so ''{0}'' becomes the value wrapped
        // in single quotes.
        String statement = "SELECT * FROM [cq:Page] AS p WHERE ISDESCENDANTNODE(p, ''{0}'')";
        if(
                nativeAemSitePublishingContextDto.getPresetDto().isDeleteOrphanPagesWithRootMap()
                        && !nativeAemSitePublishingContextDto.getPresetDto().getDeleteorphanpages()
        ) {
            statement = "SELECT * FROM [cq:Page] AS p WHERE ISDESCENDANTNODE(p, ''{0}'') and [jcr:content/rootMapUUID]=''{1}''";
        }
        try {
            QueryManager queryMgr = session.getWorkspace().getQueryManager();
            // single quotes in the values are doubled so they stay inside the JCR-SQL2 string literals
            String escapedTargetPath = StringUtils.replace(targetPath, "'", "''");
            String escapedRootMapUUID = StringUtils.replace(rootMapUUID, "'", "''");
            String prepared = "";
            // With general orphan deletion only {0} is filled; in the other branch a statement
            // without {1} ignores the extra argument.
            if(nativeAemSitePublishingContextDto.getPresetDto().getDeleteorphanpages())
                prepared = MessageFormat.format(
                        statement,
                        escapedTargetPath
            );
            else
                prepared = MessageFormat.format(
                        statement,
                        escapedTargetPath,
                        escapedRootMapUUID
            );
            Query query = queryMgr.createQuery(prepared, "JCR-SQL2");
            QueryResult result = query.execute();
            NodeIterator iter = result.getNodes();
            while (iter.hasNext()) {
                String pagePath = iter.nextNode().getPath();
                existingPages.add(pagePath);
            }
            return existingPages;
        } catch (Exception ex) {
            log.warn("Failed to get existing pages from target path {} ", targetPath, ex);
        }
        return existingPages;
    }

  public Map<String, Set<String>> publishSelectedTopics(
    ResourceResolver resolver,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  )
    throws RepositoryException {
    Map<String, Set<String>> resourceMap = new HashMap<>();

    try {
      log.info(
              "Native AEM Site Publishing Started for executionID : {}",
              nativeAemSitePublishingContextDto.getExecutionId()
      );
      Session session = resolver.adaptTo(Session.class);
      String mapPath = nativeAemSitePublishingContextDto.getRootMapPath();
      PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();
      // The last segment of the target path is the key for the root level's sibling order.
      String nodeName = FilenameUtils.getName(presetDto.getTargetPath());
      nativeAemSitePublishingContextDto.setRootMapOutputPath(
              nativeAemSitePublishingContextDto.getPresetDto().getTargetPath()
      );
      processCategoryPage(session, nativeAemSitePublishingContextDto);
      // Titles must be loaded before any page name is computed, because getPageNameToCreate reads
      // the title map.
      setTitleListWithAbsolutePath(nativeAemSitePublishingContextDto);

      // Pages already under the output are handed to orphan tracking before any page is created or
      // marked published.
      deleteOrphanSitePages.updateContextWithVisitedExisitingPages(
              nativeAemSitePublishingContextDto,
              getExisitingPages(
                      session,
                      nativeAemSitePublishingContextDto.getRootMapOutputPath(),
                      nativeAemSitePublishingContextDto,
                      UuidUtils.getUUID(mapPath, session)
              )
      );

      //Creating search and home Page
      generateInitialPages(resolver, nativeAemSitePublishingContextDto);

      String processedMapPath = PathUtils.appendPath(
              nativeAemSitePublishingContextDto.getDirectoryPath(),
              FilenameUtils.getName(mapPath)
      );
      // The top-level TOC is parsed from the processed map on disk using the map profile's parser;
      // submaps are later read from the repository.
      List<MapTOCEntry> tocEntries = getMapTOCEntriesFromContent(session, mapPath, processedMapPath);
      saveSiblingOrder(
              session,
              nodeName,
              mapPath,
              tocEntries,
              nativeAemSitePublishingContextDto
      );
      // The reorder queue is reset so that it holds only nodes from this run, starting with the
      // target path.
      nativeAemSitePublishingContextDto.setUnorderedNodes(new ArrayList<>());
      nativeAemSitePublishingContextDto.addUnorderedNodes(presetDto.getTargetPath());

      for (MapTOCEntry entry : tocEntries) {
        calculateTargetLocation(entry, nativeAemSitePublishingContextDto.getRootMapOutputPath(), mapPath, session, nativeAemSitePublishingContextDto);
      }

      log.info("Target location calculated is {} for executionID : {}", nativeAemSitePublishingContextDto.getTargetLocation().size(), nativeAemSitePublishingContextDto.getExecutionId());
      nativeAemSitePublishingContextDto.addUnorderedNodes(nativeAemSitePublishingContextDto.getRootMapOutputPath());
      // Runs after the TOC walk so that only topics the TOC did not place go to the references
      // page.
      addTargetLocationForLeftOverTopics(session, nativeAemSitePublishingContextDto);

      List<String> contentSelectedToPublish = presetDto.getTopicsSelectedToPublish();
      // An empty selection publishes every path that received a target location.
      if (contentSelectedToPublish.isEmpty()) {
          contentSelectedToPublish = new ArrayList<>(
            nativeAemSitePublishingContextDto.getTargetLocation().keySet()
          );
      }
      log.info("[NativeAEMSitePublishing] Size of content selected to publish is {} for execution id {}", contentSelectedToPublish.size(), nativeAemSitePublishingContextDto.getExecutionId());

      for(String path : contentSelectedToPublish) {
        Set<String> targetLocationSet = nativeAemSitePublishingContextDto.getFromTargetLocation(path);
        if(targetLocationSet == null) continue;
        for(String targetLocation : targetLocationSet) {
          // Maps become empty container pages; other paths become content pages whose assets are
          // collected.
          if (!FileUtils.isDitaMapExtension(path)) {
            Set<String> resources = createPageForSelectedTopic(
                    resolver,
                    path,
                    targetLocation,
                    nativeAemSitePublishingContextDto
            );
            if (!resources.isEmpty()) {
              resourceMap.put(path, resources);
            }
          } else {
            String mapName = getPageNameToCreate(session, path, nativeAemSitePublishingContextDto);
            String mapTitle = getTitleFromContent(session, path);
            createPageForMap(
                    resolver,
                    mapName,
                    mapTitle,
                    targetLocation,
                    presetDto.getPageTemplatePath(),
                    nativeAemSitePublishingContextDto,
                    path
            );
          }
        }
      }
      // Pages must be saved before reorderPages moves them.
      resolver.adaptTo(Session.class).save();
      postPublishingSteps(resolver, nativeAemSitePublishingContextDto);
    } catch (Exception e) {
      log.error("Error while publishing the selected topics for executionID : {}", nativeAemSitePublishingContextDto.getExecutionId(), e);
    }

    PresetDto presetDto = nativeAemSitePublishingContextDto.getPresetDto();

    // Orphans are deleted only after a full, non-single-topic publish with orphan deletion
    // enabled, since a partial publish would leave unvisited pages that are still valid.
    if(!presetDto.isStp() && presetDto.getTopicsSelectedToPublish().isEmpty() && (presetDto.getDeleteorphanpages() || presetDto.isDeleteOrphanPagesWithRootMap())) {
        try {
            log.info("starting to delete orphan pages");
            deleteOrphanSitePages.removeOrphanPages(nativeAemSitePublishingContextDto);
        } catch (Exception ex) {
            log.warn("Failed to delete orphan pages ", ex);
        }
    }
    getTOCJson(resolver, nativeAemSitePublishingContextDto);
    return resourceMap;
  }

  private void postPublishingSteps(
    ResourceResolver resolver,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
    // Siblings are reordered before the references page is hidden; both save the session
    // themselves.
    reorderPages(resolver, nativeAemSitePublishingContextDto);
    hideLeftOverTopicsReferencesFromToc(resolver, nativeAemSitePublishingContextDto);
  }

  @VisibleForTesting
  void hideLeftOverTopicsReferencesFromToc(ResourceResolver resolver, NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    String referencesJcrContentPath = PathUtils.appendPath(PathUtils.appendPath(nativeAemSitePublishingContextDto.getRootMapOutputPath(), LEFT_OVER_REFERENCES), "jcr:content");
    Session session = resolver.adaptTo(Session.class);
    try {
      if(session.nodeExists(referencesJcrContentPath)) {
        Node node = session.getNode(referencesJcrContentPath);
        node.setProperty("toc", "no");
        resolver.adaptTo(Session.class).save();
      }
    } catch (RepositoryException e) {
      log.error("Error in hiding left over topics references from TOC", e);
    }
  }

  /**
   * Converts the publish-info title map from relative keys to absolute repository paths, resolved
   * against the common ancestor. Nothing is added when the file or the key is missing.
   */
  public void setTitleListWithAbsolutePath(NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    try {
      JsonNode jsonNode = getPublishInfoJson(nativeAemSitePublishingContextDto);
      if(jsonNode == null) return;

      Map<String, String> titleMap = jsonUtils.getObjectFromJson(jsonNode.get(TOPIC_TITLE), Map.class);

      if(titleMap == null) return;

      for (String relativePath : titleMap.keySet()) {
        String topicPath = PathUtils.getAbsolutePath(nativeAemSitePublishingContextDto.getCommonAncestor(), relativePath);
        nativeAemSitePublishingContextDto.addTitleForTitleMap(topicPath, titleMap.get(relativePath));
      }
    } catch (IOException e) {
      log.error("Error in parsing" + PUBLISH_INFO_FILENAME + "file.");
    }
  }

  /**
   * Returns the parsed publish-info file, or null when it is missing or cannot be parsed.
   */
  public JsonNode getPublishInfoJson(NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    try {
      String publishInfoFilePath = FilenameUtils.concat(
              nativeAemSitePublishingContextDto.getDirectoryPath(),
              PUBLISH_INFO_FILENAME
      );
      File publishInfo = new File(publishInfoFilePath);
      if (!publishInfo.exists()) {
        log.error(PUBLISH_INFO_FILENAME + " file not found.");
        return null;
      }

      FileInputStream fileInputStream = new FileInputStream(publishInfo);
      return jsonUtils.getObjectFromFileStream(fileInputStream, JsonNode.class);
    } catch (FileNotFoundException e) {
      log.error(PUBLISH_INFO_FILENAME + " file not found.");
    } catch (IOException e) {
      log.error("Error in parsing" + PUBLISH_INFO_FILENAME + "file.");
    }
    return null;
  }

  @VisibleForTesting
  void addTargetLocationForLeftOverTopics(
          Session session,
          NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
    try {
      String outputPath = PathUtils.appendPath(nativeAemSitePublishingContextDto.getRootMapOutputPath(), LEFT_OVER_REFERENCES);
      JsonNode jsonNode = getPublishInfoJson(nativeAemSitePublishingContextDto);

      if(jsonNode == null) return;

      String[] topics = jsonUtils.getObjectFromJson(jsonNode.get(TOPIC_LIST), String[].class);

      if(topics == null) return;

      if(topics != null && topics.length > 0) {
        // The references page is registered with orphan tracking whenever the list is non-empty.
        deleteOrphanSitePages.addPageToExistigPage(outputPath, Boolean.TRUE, nativeAemSitePublishingContextDto);
      }

      for(String relativePath : topics) {
        String topicPath = PathUtils.getAbsolutePath(nativeAemSitePublishingContextDto.getCommonAncestor(), relativePath);
        if(!nativeAemSitePublishingContextDto.getTargetLocation().containsKey(topicPath)) {
          log.info("Adding {} as referenced content.", topicPath);
          nativeAemSitePublishingContextDto.addLeftOverTopics(topicPath);
          if(!nativeAemSitePublishingContextDto.getTargetLocation().containsKey(topicPath)) {
            nativeAemSitePublishingContextDto.addTargetLocation(topicPath, outputPath);
            nativeAemSitePublishingContextDto.addToOutputPagePathMap(outputPath, topicPath);
            String nodeName = getPageNameToCreate(session, topicPath, nativeAemSitePublishingContextDto);
            nativeAemSitePublishingContextDto.addToOutputPageNameMap(topicPath, nodeName);
          }
        }
      }

    } catch (IOException e) {
      log.error("Error in parsing" + PUBLISH_INFO_FILENAME + "file.");
    }
  }

  /**
   * Creates the search page first, then the home page.
   */
  private void generateInitialPages(ResourceResolver resolver, NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) throws RepositoryException {
    createSearchPage(resolver, nativeAemSitePublishingContextDto);
    createHomePage(resolver, nativeAemSitePublishingContextDto);
  }

  @VisibleForTesting
  void createSearchPage(ResourceResolver resolver, NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) throws RepositoryException {
    Session session = resolver.adaptTo(Session.class);
    String searchPageTemplatePath = nativeAemSitePublishingContextDto.getPresetDto().getSearchpageTemplatePath();
    if(searchPageTemplatePath != null && !searchPageTemplatePath.equals("") && session.nodeExists(searchPageTemplatePath)) {
      String targetPath = nativeAemSitePublishingContextDto.getPresetDto().getTargetPath();
      String aemSiteName = targetPath.split("/")[2];
      String searchPageDestination = FilenameUtils.concat("/content/", aemSiteName);
      searchPageDestination = FilenameUtils.concat(searchPageDestination, "en");
      searchPageDestination = FilenameUtils.separatorsToUnix(searchPageDestination);
      String title = "Search Page";
      String description = "description";
      Page pageDto = new Page()
              .setName("searchpage")
              .setTitle(title)
              .setDescription(description)
              .setPath(searchPageDestination)
              .setTemplate(searchPageTemplatePath)
              .setSiblingOrder(new ArrayList<>())
              .setContent(new ArrayList<>());
      ApiPageRequest pageRequest = parsePostPageRequest(pageDto);
      ApiPageResponse pageResponse = pageService.createPage(resolver, pageRequest);
      if(pageResponse.getStatus().getStatus() != 200 && pageResponse.getStatus().getStatus() != 201) {
        log.error("Error while creating search page {}", pageResponse);
      } else {
        deleteOrphanSitePages.markPageAsPublished(nativeAemSitePublishingContextDto, searchPageDestination);
        log.info("Created Search Page");
          savePagesInBatches(resolver, nativeAemSitePublishingContextDto);
      }
    } else {
      log.info("Search Page Template does not exist for path : {}", searchPageTemplatePath);
    }
  }

  @VisibleForTesting
  void createHomePage(ResourceResolver resolver, NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) throws RepositoryException {
    Session session = resolver.adaptTo(Session.class);
    String homePageTemplatePath = nativeAemSitePublishingContextDto.getPresetDto().getHomepageTemplatePath();
    if(homePageTemplatePath != null && !homePageTemplatePath.equals("") && session.nodeExists(homePageTemplatePath)) {
      String targetPath = nativeAemSitePublishingContextDto.getPresetDto().getTargetPath();
      String aemSiteName = targetPath.split("/")[2];
      String homePageDestination = FilenameUtils.concat("/content/", aemSiteName);
      homePageDestination = FilenameUtils.concat(homePageDestination, "en");
      homePageDestination = FilenameUtils.separatorsToUnix(homePageDestination);
      String title = "Home Page";
      String  name = "homepage";
        String description = "description";
      Page pageDto = new Page()
              .setName(name)
              .setTitle(title)
              .setDescription(description)
              .setPath(homePageDestination)
              .setTemplate(homePageTemplatePath)
              .setSiblingOrder(new ArrayList<>())
              .setContent(new ArrayList<>());
      ApiPageRequest pageRequest = parsePostPageRequest(pageDto);
      ApiPageResponse pageResponse = pageService.createPage(resolver, pageRequest);
      if(pageResponse.getStatus().getStatus() != 200 && pageResponse.getStatus().getStatus() != 201) {
        log.error("Error while creating home page {}", pageResponse);
      } else {
        log.info("Created Home Page");
        deleteOrphanSitePages.markPageAsPublished(nativeAemSitePublishingContextDto, homePageDestination);
          savePagesInBatches(resolver, nativeAemSitePublishingContextDto);
      }
    } else {
      log.info("Home Page Template does not exist for path : {}", homePageTemplatePath);
    }
  }

    @VisibleForTesting
    List<MapTOCEntry> getMapTOCEntriesFromContent(Session session, String mapPath) throws RepositoryException, IOException, ParserConfigurationException, DitaException, SAXException {
        MapDocument mapDocument = new MapDocument(session.getNode(mapPath));
        return mapDocument.getTOC();
    }

  @VisibleForTesting
  List<MapTOCEntry> getMapTOCEntriesFromContent(Session session, String mapPath, String diskPath) throws RepositoryException, IOException, ParserConfigurationException, DitaException, SAXException {
    MapDocument mapDocument = new MapDocument(diskPath, ProfileService.getProfileByPath(mapPath, session).schema.getParser());
    return mapDocument.getTOC();
  }

  /**
   * Counts one created page per call and saves the session once the count reaches batch_count,
   * then resets it. With the default of 500 every 500th call saves; changes since the last batch
   * stay unsaved until a caller saves.
   */
  void savePagesInBatches(
          ResourceResolver resolver,
          NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) throws RepositoryException {
    nativeAemSitePublishingContextDto.incrementPublishCount();
      if (nativeAemSitePublishingContextDto.getPublishCount() >= batch_count) {
        resolver.adaptTo(Session.class).save();
          nativeAemSitePublishingContextDto.setPublishCount(0);
        log.info("[NativeAEMSitePublishingResetCount] Resetting the publish count for executionID : {}", nativeAemSitePublishingContextDto.getExecutionId());
    }
  }

  /**
   * Returns the node's fmditaTitle, or an empty string when it is not set.
   */
  public String getTitleFromContent(Session session, String absolutePath) throws RepositoryException {
    Node node = session.getNode(absolutePath);
    return NodeUtils.getStringProperty(node.getNode("jcr:content"),
            "fmditaTitle",
            "");
  }

  /**
   * Chooses a page name for a path and sanitizes it. A path with no repository node, such as a
   * heading title, uses its file name without extension. Otherwise "filename" uses the file name
   * and "title" uses the loaded title map, then fmditaTitle, then the file name; any other setting
   * uses the file name. A repository error leaves the name empty before sanitizing. A null
   * page-name setting throws when the node exists.
   */
  public String getPageNameToCreate(Session session,String absolutePath, NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto) {
    String name = "";
    String createPagenameUsing = nativeAemSitePublishingContextDto.getPresetDto().getCreatePagenameUsing();
    try {
      if(!session.nodeExists(absolutePath)) {
        name = FilenameUtils.removeExtension(FilenameUtils.getName(absolutePath));
      } else {
        if(createPagenameUsing.equals("filename")) {
          name = FilenameUtils.removeExtension(FilenameUtils.getName(absolutePath));
        } else if(createPagenameUsing.equals("title")) {
          if (nativeAemSitePublishingContextDto.getTitleMap().containsKey(absolutePath)) {
            name = nativeAemSitePublishingContextDto.getTitleMap().get(absolutePath);
          } else {
            Node node = session.getNode(absolutePath);
            name = NodeUtils.getStringProperty(node.getNode("jcr:content"),
                    "fmditaTitle",
                    "");
          }

          if(StringUtils.isBlank(name)) {
            name = FilenameUtils.removeExtension(FilenameUtils.getName(absolutePath));
          }
        } else {
          name = FilenameUtils.removeExtension(FilenameUtils.getName(absolutePath));
        }
      }
    } catch (RepositoryException e) {
      log.error("Error in finding page name for path : {}", absolutePath,  e);
    }
    return sanitizeNodeName.getValidNodeName(name.trim());
  }

  /**
   * Records the page names of an entry's children, in TOC order, under the parent's node name;
   * reorderPages looks the list up by node name. Children without an href are resolved by their
   * title.
   */
  public void saveSiblingOrder(
    Session session,
    String nodeName,
    String path,
    List<MapTOCEntry> entries,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  )throws RepositoryException {
    List<String> siblingOrder = new ArrayList<>();
    for (MapTOCEntry currEntry: entries) {
      String entryPath =
        currEntry.getHref().equals("")
          ? PathUtils.getAbsolutePath(path, currEntry.getTitle())
          : PathUtils.getAbsolutePath(path, currEntry.getHref());

      String childName = getPageNameToCreate(session,entryPath, nativeAemSitePublishingContextDto);
      siblingOrder.add(childName);
    }
    nativeAemSitePublishingContextDto.addSiblingOrder(nodeName, siblingOrder);
  }

  /**
   * Orders the children of each queued node to match the recorded sibling order, after pageService
   * reduces that list to existing children. Working from the end, each page is moved directly
   * before its successor. Example: children c, x, a, b with order a, b, c give b, c, x, a, then a,
   * b, c, x. The queue is cleared and the session saved; the first failure is logged and stops all
   * further reordering.
   */
  public void reorderPages(
    ResourceResolver resolver,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
      List<String> nodeList = nativeAemSitePublishingContextDto.getUnorderedNodes();
    try {
      for (String nodePath : nodeList) {
        Node node = resolver.adaptTo(Session.class).getNode(nodePath);
        String name = node.getName();
          List<String> siblingOrder = nativeAemSitePublishingContextDto.getSiblingOrder(name);
        List<String> validatedSiblingList = pageService.getValidSiblingList(
          resolver.getResource(nodePath),
          siblingOrder
        );
        for (int i = validatedSiblingList.size() - 1; i >= 1; i--) {
          node.orderBefore(validatedSiblingList.get(i - 1), validatedSiblingList.get(i));
        }
      }

      nativeAemSitePublishingContextDto.setUnorderedNodes(new ArrayList<>());
      resolver.adaptTo(Session.class).save();
    } catch (Exception e) {
      log.error("Error reordering siblings for node for executionID : {}", nativeAemSitePublishingContextDto.getExecutionId(), e);
    }
  }

  /**
   * Walks up from path through its ancestors and returns the first one, itself included, whose
   * jcr:content id is category-page, ignoring case. Example: /content/site/en/docs with the id on
   * /content/site/en returns /content/site/en. If no ancestor matches, path itself is returned.
   */
  public String getCategoryPath(Session session, String path) throws RepositoryException {
    String curr = path;
    do {
      String jcrContentPath = PathUtils.appendPath(curr, "jcr:content");
      Node node = session.nodeExists(jcrContentPath) ? session.getNode(jcrContentPath) : null;
      if (node != null && node.hasProperty("id") && node.getProperty("id")
        .getString()
        .equalsIgnoreCase("category-page")) {
        return curr;
      }
      int lastIndex = curr.lastIndexOf('/');
      if (lastIndex == -1) {
        return path;
      }
      curr = curr.substring(0, lastIndex);
    } while (!StringUtils.isEmpty(curr));
    return path;
  }

  public void setSitePathForCategory(Session session, String categoryPath)
    throws RepositoryException {
    String jcrContentPath = PathUtils.appendPath(categoryPath, "jcr:content");
    Node node = session.getNode(jcrContentPath);
    // A category page's sitePath points to the category page itself.
    node.setProperty(SITE_PATH, categoryPath);
  }

  /**
   * Records the category page found above the target path in the context and sets its sitePath;
   * repository errors are only logged, leaving the context's category path unset.
   */
  public void processCategoryPage(
    Session session,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
    try {
      String categoryPath = getCategoryPath(
        session,
        nativeAemSitePublishingContextDto.getPresetDto().getTargetPath()
      );
      nativeAemSitePublishingContextDto.setOutputCategoryPath(categoryPath);
      setSitePathForCategory(session, categoryPath);
    } catch (RepositoryException e) {
      log.error(
              "Error in processing category page for executionId : {}",
              nativeAemSitePublishingContextDto.getExecutionId(),
              e
      );
    }
  }

  /**
   * Builds a navigation tree from the category page and stores it as the guides-navigation binary
   * on its jcr:content, together with guides-navigation-index. The index maps each page path to
   * its tree position: the root is 0, its i-th child 0-i and that child's j-th child 0-i-j. Items
   * sharing an output path keep the last position written.
   */
  public void getTOCJson(
    ResourceResolver resourceResolver,
    NativeAemSitePublishingContextDto nativeAemSitePublishingContextDto
  ) {
    try {
      log.info("[NativeAEMSitePublishing] Started TOC creation for executionId : {}", nativeAemSitePublishingContextDto.getExecutionId());
      String categoryPath = nativeAemSitePublishingContextDto.getOutputCategoryPath();
      com.day.cq.wcm.api.Page aemPage = resourceResolver.getResource(categoryPath).adaptTo(com.day.cq.wcm.api.Page.class);
      NativeAEMSiteTOCItem tocItem = getTocItem(aemPage);
      HashMap<String, String> resultMap = new HashMap<>();
      resultMap.put(tocItem.getOutputPath(), "0");
      for (int i = 0; i < tocItem.getChildren().size(); i++) {
        NativeAEMSiteTOCItem child = tocItem.getChildren().get(i);
        traverseJSON(child, "0", resultMap, i);
      }
      InputStream inputStream = IOUtils.toInputStream(jsonUtils.getJson(tocItem), DOC_ENCODING);
      Binary tocBinary = resourceResolver.adaptTo(Session.class).getValueFactory().createBinary(inputStream);
      String jcrPath = PathUtils.appendPath(categoryPath, "jcr:content");

      Node node = resourceResolver.getResource(jcrPath).adaptTo(Node.class);

      node.setProperty("guides-navigation", tocBinary);
      inputStream = IOUtils.toInputStream(jsonUtils.getJson(resultMap), DOC_ENCODING);
      Binary tocIndexBinary = resourceResolver.adaptTo(Session.class).getValueFactory().createBinary(inputStream);
      node.setProperty("guides-navigation-index", tocIndexBinary);

      resourceResolver.adaptTo(Session.class).save();
      log.info("[NativeAEMSitePublishing] Ended TOC creation for executionId : {}", nativeAemSitePublishingContextDto.getExecutionId());
    } catch (RepositoryException | IOException e) {
      log.error("Error in creating TOC for executionId : {}", nativeAemSitePublishingContextDto.getExecutionId(), e);
    }
  }

  /**
   * Builds one TOC node and its subtree. navtitle replaces the title only when locktitle is yes.
   * toc=no makes the node invisible and leaves out its children. A page without a source path
   * links to its first descendant with content and takes that page's sanitized title unless a
   * navtitle exists. If no such descendant exists, the node is marked inactive.
   */
  NativeAEMSiteTOCItem getTocItem(com.day.cq.wcm.api.Page page) {
    NativeAEMSiteTOCItem tocItem = new NativeAEMSiteTOCItem();
    tocItem.setDisplayName(page.getTitle());
    tocItem.setOutputPath(page.getPath());
    String lockTitle = page.getProperties().get("locktitle") != null ? page.getProperties().get("locktitle").toString() : "";
    String navTitle = page.getProperties().get("navtitle") != null ? page.getProperties().get("navtitle").toString() : "";
    if(StringUtils.isNotBlank(lockTitle) && StringUtils.isNotBlank(navTitle) && lockTitle.equals("yes")) {
        tocItem.setDisplayName(navTitle);
    }

    if(page.getProperties().get("toc") != null && page.getProperties().get("toc").equals("no")) {
        tocItem.setVisible(false);
        return tocItem;
    }

    if (!checkForActiveToc(page)) {
      com.day.cq.wcm.api.Page childEntry = getFirstChildEntryWithContent(page);
      if(childEntry != null) {
        tocItem.setOutputPath(childEntry.getPath());
        if(StringUtils.isEmpty(navTitle)) {
            tocItem.setDisplayName(sanitizeNodeName.getValidNodeName(childEntry.getTitle()));
        }
      } else {
        tocItem.setActive(false);
      }
    }

    Iterator<com.day.cq.wcm.api.Page> children = page.listChildren();
    while (children.hasNext()) {
      com.day.cq.wcm.api.Page child = children.next();
      NativeAEMSiteTOCItem childTocItem = getTocItem(child);
      if(tocItem.isVisible()) {
        tocItem.addTocItem(childTocItem);
      }
    }

    return tocItem;
  }

  /**
   * Depth-first search in child order; returns the page itself when it has a source path,
   * otherwise the first descendant that has one, or null.
   */
  com.day.cq.wcm.api.Page getFirstChildEntryWithContent(com.day.cq.wcm.api.Page page) {
    if (page.getProperties().get("sourcePath") != null) {
      return page;
    } else {
      Iterator<com.day.cq.wcm.api.Page> children = page.listChildren();

      while (children.hasNext()) {
        com.day.cq.wcm.api.Page child = children.next();

        com.day.cq.wcm.api.Page publishableEntry = getFirstChildEntryWithContent(child);

        if (publishableEntry != null) {
          return publishableEntry;
        }
      }
    }
    return null;
  }

  static void traverseJSON(
          NativeAEMSiteTOCItem toc,
          String parentPath,
          HashMap<String, String> resultMap,
          int level
  ) {
    // Example: the third child of the root's first child gets position 0-0-2.
    String currentPath = new StringBuilder(String.valueOf(parentPath)).append("-").append(level).toString();
    resultMap.put(toc.getOutputPath(), currentPath);
    if (!toc.getChildren().isEmpty()) {
      for (int i = 0; i < toc.getChildren().size(); i++) {
        NativeAEMSiteTOCItem child = toc.getChildren().get(i);
        traverseJSON(child, currentPath, resultMap, i);
      }
    }
  }

  @VisibleForTesting
  boolean checkForActiveToc(com.day.cq.wcm.api.Page page) {
    if (page.getProperties().get("sourcePath") != null) {
      return true;
    }
    return false;
  }

  @VisibleForTesting
  static String getImageMimeType(String name) {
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
    } else {
      return "image/png";
    }
  }
}
