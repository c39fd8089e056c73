/*
 * Resolves display titles for repository paths, optionally at a named version, and returns them
 * keyed by path. The two entry overloads build a DynamicTitleResolver, from a root map path or
 * from a key map, and pass it to the shared loop. For each request, the loop picks a content node,
 * preferring the versioned one, and getTitleFromNode derives the title from it. Titles come from
 * dynamic resolution, dc:title metadata or fmditaTitle, with the file name as the last fallback.
 */
package com.adobe.guides.service;

import com.adobe.fmdita.ditamaputils.DynamicTitleResolver;
import com.adobe.guides.core.exception.DitaException;
import com.adobe.guides.customannotations.LogExecutionTime;
import com.adobe.guides.dto.TitleRequestDTO;
import com.adobe.guides.dto.TitleResponseDTO;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@Component
@Service(TitleService.class)
@Properties({
    @Property(name = Constants.SERVICE_DESCRIPTION, value = "Service to handle dita title operations"),
    @Property(name = Constants.SERVICE_VENDOR, value = "Adobe")
})
public class TitleService {

    private static final Logger LOG = LoggerFactory.getLogger(TitleService.class);
    // Appended to a content node's path to reach its original rendition. For example,
    // /a/b.dita/jcr:content becomes /a/b.dita/jcr:content/renditions/original/jcr:content.
    private static final String ORIGINAL_RENDITION_PATH = "/renditions/original/jcr:content";
    private static final String JCR_CONTENT = "jcr:content";
    private static final String META_DATA = "metadata";
    private static final String DC_TITLE = "dc:title";
    private static final String FMDITA_TITLE = "fmditaTitle";
    private static final String FMDITA_DYNAMIC_TITLE = "fmditaDynamicTitle";

    @LogExecutionTime
    public Map<String, TitleResponseDTO> getTitles(
        List<TitleRequestDTO> titleRequests, String rootMapPath, Session session)
        throws RepositoryException, ParserConfigurationException, IOException, DitaException, SAXException {

        // The resolver is built from the root map here and reused for every request in the list.
        DynamicTitleResolver dynamicTitleResolver = new DynamicTitleResolver(rootMapPath);
        return this.getTitles(dynamicTitleResolver, titleRequests, session);

    }

    // Same loop as the root-map overload, but the resolver works from an already built key map
    // instead of reading a map.
    public Map<String, TitleResponseDTO> getTitles(List<TitleRequestDTO> titleRequests,
        Map<String, String> keySpace, Session session)
        throws RepositoryException, ParserConfigurationException, IOException, DitaException, SAXException {

        DynamicTitleResolver dynamicTitleResolver = new DynamicTitleResolver(keySpace);

        return this.getTitles(dynamicTitleResolver, titleRequests, session);
    }

    // The flag in each response is TRUE only when the file name was used because the path was
    // unusable. For example, "docs/a.dita" has no leading slash and yields ("a.dita", TRUE).
    // Duplicate paths overwrite earlier entries in the HashMap, so the last request wins.
    public Map<String, TitleResponseDTO> getTitles(DynamicTitleResolver dynamicTitleResolver,
        List<TitleRequestDTO> titleRequests, Session session)
        throws RepositoryException, ParserConfigurationException, IOException, DitaException, SAXException {

        Map<String, TitleResponseDTO> result = new HashMap<>();

        for (TitleRequestDTO titleRequest : titleRequests) {
            String path = titleRequest.getPath();
            String version = titleRequest.getVersion();

            // If the path does not exist or is invalid, then return file name as title.
            if (!isValidPath(path) || !session.nodeExists(path)) {
                result.put(path, new TitleResponseDTO(FilenameUtils.getName(path), Boolean.TRUE));
                continue;
            }

            // Use the requested version's content node if it carries a title, else the current one
            Optional<Node> versionNode = getVersionDataNode(path, version, session);
            // getDataNode is evaluated before orElse runs, so the current jcr:content is always
            // read. If it is absent, this throws even when a versioned node was found.
            Node dataNode = versionNode.orElse(getDataNode(path, session));
            String title = getTitleFromNode(path, dataNode, dynamicTitleResolver, session);
            result.put(path, new TitleResponseDTO(title, Boolean.FALSE));
        }

        return result;
    }

    // Returns the frozen jcr:content of the named version only when it carries dc:title in its
    // metadata child or fmditaTitle on itself. A blank version, a missing version or any
    // repository error gives an empty result.
    public Optional<Node> getVersionDataNode(final String path, final String version, final Session session) {
        if (StringUtils.isNotBlank(version)) {
            try {
                final VersionHistory versionHistory = session.getWorkspace().getVersionManager().getVersionHistory(path);
                final Version pathVersion = versionHistory.getVersion(version);
                // getNode throws PathNotFoundException, a RepositoryException, when the child is
                // absent, so that case ends in the catch below and yields empty.
                final Node dataNode = pathVersion.getFrozenNode().getNode(JCR_CONTENT);
                // Check whether dc:title exists in metadata child node
                Node metadataNode = dataNode.getNode(META_DATA);
                if (metadataNode.hasProperty(DC_TITLE)) {
                    return Optional.of(dataNode);
                }
                // Check whether fmditaTitle exists in content node
                if (dataNode.hasProperty(FMDITA_TITLE)) {
                    return Optional.of(dataNode);
                }
                LOG.warn("Data node does not have fmditaTitle for path: {} and version: {}", path, pathVersion);
            } catch (RepositoryException e) {
                LOG.error("Error while getting version node for path: {} and version: {}", new Object[]{path, version, e});
            }
        }
        return Optional.empty();
    }

    // Throws if the path or its jcr:content child does not exist. Callers check nodeExists(path)
    // first.
    private Node getDataNode(final String path, final Session session) throws RepositoryException {
        final Node pathNode = session.getNode(path);
        return pathNode.getNode(JCR_CONTENT);
    }


    // Order of precedence is fmditaDynamicTitle=true, then dc:title under metadata, then
    // fmditaTitle. A present but blank dc:title or fmditaTitle falls back to the file name, for
    // example "  " on /x/topic.dita gives "topic.dita". A blank fmditaTitle does not fall through
    // to dc:title, and a blank dc:title does not fall through to fmditaTitle.
    public String getTitleFromNode(
        String path, Node dataNode, DynamicTitleResolver dynamicTitleResolver,
        Session session) throws RepositoryException, ParserConfigurationException, IOException,
        DitaException, SAXException {

        String title = null;

        // Retrieve the dynamic title if the title is dynamic
        if (JcrUtils.getBooleanProperty(dataNode, FMDITA_DYNAMIC_TITLE, false)) {

            final String originalRenditionPath = dataNode.getPath() + ORIGINAL_RENDITION_PATH;

            // The title's source is the original rendition under this data node, so for a
            // versioned node it reads that version's rendition.
            title = dynamicTitleResolver.getVersionTitle(path, originalRenditionPath, session);
        } else {

            Node metadataNode =
                dataNode.hasNode(META_DATA) ? dataNode.getNode(META_DATA) : null;

            if (metadataNode != null && metadataNode.hasProperty(DC_TITLE)) {
                title = metadataNode.getProperty(DC_TITLE).getString();
                if (StringUtils.isBlank(title)) {
                    title = FilenameUtils.getName(path);
                }
            } else {
                if (dataNode.hasProperty(FMDITA_TITLE)) {
                    title = dataNode.getProperty(FMDITA_TITLE).getString();
                    if (StringUtils.isBlank(title)) {
                        title = FilenameUtils.getName(path);
                    }
                } else {
                    LOG.warn("fmditaTitle not found for path: {}", path);
                    title = FilenameUtils.getName(path);
                }
            }
        }

        return title;
    }

    // Only absolute paths count as valid. null returns false, and FilenameUtils.getName(null) then
    // yields null as the title.
    private boolean isValidPath(final String path) {
        if (path != null && path.startsWith("/")) {
            return true;
        }
        return false;
    }
}
