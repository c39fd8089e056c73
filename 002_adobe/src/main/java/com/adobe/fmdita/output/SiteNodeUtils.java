package com.adobe.fmdita.output;

import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.dto.PresetPeerLinkItemDto;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class responsible for storing and retrieving peer link metadata.
 */
@Service(value = { SiteNodeUtils.class})
@Component( metatype = true)
@Properties(value = {@Property(name = Constants.SERVICE_DESCRIPTION, value = "Cross-map linking resolution utility"),
        @Property(name = Constants.SERVICE_VENDOR, value = "Adobe"),
        @Property(name = "process.label", value = "Cross-Map Linking Utility"),})
public class SiteNodeUtils {

    private static final Logger log = LoggerFactory.getLogger(SiteNodeUtils.class);

    @Reference
    GenerationDataStore dataStore;
    @Reference
    QueryBuilder queryBuilder;

    public static final String PARENT_MAP_PROP = "mapID";
    public static final String AEMDOCX_PAGE_FLAG = "aemdocxpage";
    public static final String TOPIC_ID_PROP = "uuid";
    public static final String CONTEXT_ID_PROP = "preset";
    public static final String SCOPE = "scope";

    /**
     * Sets Link metadata in the given pageNode of a SiteGuides
     *
     * @param pageNode node to write the metadata on
     * @param parentMap UUID of the parent map
     * @param topicID UUID of the topic
     * @param contextID preset context
     * @param presetid preset ID
     * @throws RepositoryException
     */
    public void setPathDataInPage(Node pageNode, String parentMap, String topicID, String contextID, String presetid) throws RepositoryException {
        // Writes the same keys that the query predicates match on under jcr:content. The "true"
        // flag is what isAEMDocxPage checks, and it tests only for the property's presence, not
        // its value.
        JcrUtil.setProperty(pageNode, PARENT_MAP_PROP, parentMap);
        JcrUtil.setProperty(pageNode, TOPIC_ID_PROP, topicID);
        JcrUtil.setProperty(pageNode, CONTEXT_ID_PROP, contextID);
        JcrUtil.setProperty(pageNode, "presetid", presetid);
        JcrUtil.setProperty(pageNode, AEMDOCX_PAGE_FLAG, "true");
    }

    /**
     * Returns true if the page's jcr:content node carries the AEM docx page flag
     *
     * @param pageNode page to check
     * @return true if flagged, false otherwise or on error
     */
    public boolean isAEMDocxPage(Node pageNode) {
        try {
            // Any failure, such as a missing jcr:content child, is reported as "not a docx page"
            // instead of being thrown.
            Node metaNode = getMetaNode(pageNode);
            return metaNode.hasProperty(AEMDOCX_PAGE_FLAG);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets Site node metadata of ParentMap, TopicID and ContextID for peer links
     *
     * @param linkNode
     * @param publishReference
     * @throws RepositoryException
     */
    public void setPathInLinkNodes(Node linkNode, PublishReference publishReference) throws RepositoryException {
        log.debug("Setting link node propeties for path resolution for :: '{}' and contextID:: '{}'", publishReference.getReferenceID(), publishReference.getContextID());
        JcrUtil.setProperty(linkNode, PARENT_MAP_PROP, publishReference.getMapID());
        JcrUtil.setProperty(linkNode, TOPIC_ID_PROP, publishReference.getReferenceID());
        JcrUtil.setProperty(linkNode, CONTEXT_ID_PROP, publishReference.getContextID());
    }
    /**
     * Sets Site node metadata of ParentMap, TopicID, ContextID and preset ID for peer links
     *
     * @param linkNode
     * @param publishReference
     * @param enablev1crossmap
     * @throws RepositoryException
     */
    public void setPathInLinkNodes(Node linkNode, PresetPeerLinkItemDto publishReference, boolean enablev1crossmap) throws RepositoryException {
        log.debug("Setting link node propeties for path resolution for :: '{}' and contextID:: '{}'", publishReference.getPresetid(), publishReference.getPreset());
        JcrUtil.setProperty(linkNode, PARENT_MAP_PROP, publishReference.getMapUUID());
        JcrUtil.setProperty(linkNode, TOPIC_ID_PROP, publishReference.getTopicUUID());
        JcrUtil.setProperty(linkNode, CONTEXT_ID_PROP, publishReference.getPreset());
        // The map and topic UUIDs are written twice, under the generic keys and under the names
        // that getQueryPredicatesForFilesQuery searches on. Dropping the second set would make
        // these nodes invisible to the query lookup.
        JcrUtil.setProperty(linkNode, "rootMapUUID", publishReference.getMapUUID());
        JcrUtil.setProperty(linkNode, "topicUUID", publishReference.getTopicUUID());
        JcrUtil.setProperty(linkNode, "presetid", publishReference.getPresetid());
        JcrUtil.setProperty(linkNode, "enablev1crossmap", enablev1crossmap);
    }

    /**
     * Sets Site node metadata of the TopicID for peer links
     *
     * @param linkNode
     * @param publishReference topic UUID
     * @param enablev1crossmap
     * @throws RepositoryException
     */
    public void setPathInLinkNodes(Node linkNode, String publishReference, boolean enablev1crossmap) throws RepositoryException {
        log.debug("Setting link node propeties for path resolution for :: '{}'", publishReference);
        JcrUtil.setProperty(linkNode, TOPIC_ID_PROP, publishReference);
        JcrUtil.setProperty(linkNode, "topicUUID", publishReference);
        JcrUtil.setProperty(linkNode, "enablev1crossmap", enablev1crossmap);
    }


    /**
     * Sets Site node metadata of the TopicID for peer links
     *
     * @param linkNode
     * @param publishReference topic UUID
     * @throws RepositoryException
     */
    public void setPathInLinkNodes(Node linkNode, String publishReference) throws RepositoryException {
        log.debug("Setting link node propeties for path resolution for :: '{}'", publishReference);
        JcrUtil.setProperty(linkNode, TOPIC_ID_PROP, publishReference);
        JcrUtil.setProperty(linkNode, "topicUUID", publishReference);
    }

    Node getMetaNode(Node topicNode) throws RepositoryException {
        // For Site, Page properties are set in jcr:content node
        return topicNode.getNode("jcr:content");

    }

    /**
     * Returns resolved path from the Generation DAta Store instead of the nodes in the SiteGuides
     *
     * @param session
     * @param deferredProperties
     * @return resolved path, or null on error
     */
    public String resolveLinkUsingGenerationData(Session session,
                                                 Map<String, String> deferredProperties) {
        // Missing keys become empty strings rather than null, so the emptiness checks below never
        // see null and the data store is always called with non-null identifiers.
        String parentMap = deferredProperties.getOrDefault("data-mapid", "");
        String topicID = deferredProperties.getOrDefault("data-uuid", "");
        String contextID = deferredProperties.getOrDefault("data-preset", "");
        try {

            String resolvedPath = null;
            // A non-empty preset selects the lookup keyed by topic, map and preset. Without one,
            // the map ID is ignored entirely and only the topic ID is used.
            if (!StringUtils.isEmpty(contextID)) {
                resolvedPath = dataStore.resolvePath(session, topicID, parentMap, contextID);
            } else {
                resolvedPath = dataStore.resolvePath(session, topicID); // fallback to topicID with no mapID  and no contextID
            }
            // When the data store yields nothing, the path falls back to the node name of the
            // topic resolved by UUID. That is a bare name, not a full path. A blank topic ID skips
            // this and returns whatever the store gave.
            if ((StringUtils.isBlank(resolvedPath)) && StringUtils.isNotBlank(topicID)) {
                resolvedPath = PathUtils.getNodeName(UuidUtils.getPathFromUUID(topicID, session));

            }
            log.debug("Resolved link for :: '{}' and contextID:: '{}' and mapID:: {}", topicID, contextID, parentMap);
            return resolvedPath;

        } catch (RepositoryException e) {
            log.warn("Error: resolving link for topic {}", topicID, e);
        }
        return null;
    }

    /**
     * Returns resolved Site Title path from the Generation DAta Store instead of the nodes in the SiteGuides
     *
     * @param session
     * @param deferredProperties
     * @return resolved title, or null on error
     */
    public String resolveSiteTitleUsingGenerationData(Session session,
                                                      Map<String, String> deferredProperties) {
        String parentMap = deferredProperties.getOrDefault("data-mapid", "");
        String topicID = deferredProperties.getOrDefault("data-uuid", "");
        String contextID = deferredProperties.getOrDefault("data-preset", "");
        try {

            String resolvedSiteTitle = null;
            // The title lookup has no UUID fallback, unlike the link lookup, so a miss returns the
            // store's result as is.
            if (!StringUtils.isEmpty(contextID)) {
                resolvedSiteTitle = dataStore.resolveTitle(session, topicID, parentMap, contextID);
            } else {
                resolvedSiteTitle = dataStore.resolveTitle(session, topicID); // fallback to topicID with no mapID  and no contextID
            }
            log.debug("Resolved site Title for :: '{}' and contextID:: '{}' and mapID:: {}", topicID, contextID, parentMap);
            return resolvedSiteTitle;
        } catch (RepositoryException e) {
            log.warn("Error: resolving site title for topic {}", topicID, e);
        }
        return null;
    }

    /**
     * Based on V1 or V2, determine if we want to use Generation data or not
     *
     * @param isVersion
     * @return true if the version is empty or "NO"
     */
    public boolean useGenerationDataStore(String isVersion) {
        // An empty or null flag, or "NO" in any letter case, selects the generation data store.
        // Any other value, including "no " with a trailing space, selects the page query path.
        if (StringUtils.isEmpty(isVersion) || isVersion.equalsIgnoreCase("NO"))
            return true;
        else
            return false;
    }

    /**
     * Resolves Peer link path for the current site node
     *
     * @param session
     * @param properties peer link properties
     * @return Resolved site node path for the peer link
     */
    public String resolveLink(Session session, Map<String, String> properties) {
        // The version flag on the DTO decides which lookup strategy is used for this link.
        PresetPeerLinkItemDto peerLinkItemDto = PresetPeerLinkItemDto.getObjectFromMap(properties);
        if(useGenerationDataStore(peerLinkItemDto.isVersion())) {
            return resolveLinkUsingGenerationData(session,properties);
        } else {
            try {
                String resolvedPath = null;
                List<Node> pages = resolvePathUsingQuery(peerLinkItemDto.getMapUUID(), peerLinkItemDto.getTopicUUID(), peerLinkItemDto.getPreset(), peerLinkItemDto.getPresetid(), session);

                // Several pages can match. The query sorts by last modification, newest first, so
                // index 0 is the most recently modified page.
                if(!pages.isEmpty()) {
                    Node page = pages.get(0);
                    resolvedPath = page.getPath();
                    // A page node's path is never blank, so in practice this fallback only guards
                    // against an empty result from getPath.
                    if ((StringUtils.isBlank(resolvedPath)) && StringUtils.isNotBlank(peerLinkItemDto.getTopicUUID())) {
                        String pathFromUUID = getUUIDForTopic(peerLinkItemDto.getTopicUUID(), session);
                        resolvedPath = PathUtils.getNodeName(pathFromUUID);

                    }
                    log.debug("Resolved link for :: '{}' and contextID:: '{}' and mapID:: {} {} ", peerLinkItemDto.getTopicUUID(), peerLinkItemDto.getPreset(), peerLinkItemDto.getMapUUID(),
                            resolvedPath);
                    return resolvedPath;
                }
            } catch (RepositoryException e) {
                log.warn("Error: resolving link for topic {}", peerLinkItemDto.getTopicUUID(), e);
            }
        }

        // This is reached when no page matches or a repository error occurs. The peer link falls
        // back to its xref ID, which may be null if the map carried none.
        return peerLinkItemDto.getXrefid();
    }

    public String getUUIDForTopic(String topicUUID, Session session) {
        return UuidUtils.getPathFromUUID(topicUUID, session);
    }


    /**
     * Resolves Peer link Site Title for the current site node
     *
     * @param session
     * @param properties peer link properties
     * @return Resolved site Title  for the peer link
     */
    public String resolveSiteTitle(Session session, Map<String, String> properties) {
        PresetPeerLinkItemDto peerLinkItemDto = PresetPeerLinkItemDto.getObjectFromMap(properties);
        if(useGenerationDataStore(peerLinkItemDto.isVersion())) {
            return resolveSiteTitleUsingGenerationData(session,properties);
        } else {
            try {
                String resolvedSiteTitle = null;
                List<Node> pages = resolvePathUsingQuery(peerLinkItemDto.getMapUUID(), peerLinkItemDto.getTopicUUID(), peerLinkItemDto.getPreset(), peerLinkItemDto.getPresetid(), session);

                if(!pages.isEmpty()) {
                    Node page = pages.get(0);
                    // The relative path reaches into the page's jcr:content child. A page without
                    // a title throws PathNotFoundException, a RepositoryException, so the method
                    // falls through to the xref ID.
                    javax.jcr.Property siteTitleProp = page.getProperty("jcr:content/jcr:title");

                    resolvedSiteTitle = siteTitleProp.getString();
                    log.debug("Resolved site Title for :: '{}' and contextID:: '{}' and mapID:: {} {}",peerLinkItemDto.getTopicUUID(), peerLinkItemDto.getPreset(), peerLinkItemDto.getMapUUID(),resolvedSiteTitle);
                    return resolvedSiteTitle;
                }
            } catch (RepositoryException e) {
                log.warn("Error: resolving site title for topic {}", peerLinkItemDto.getTopicUUID(), e);
            }
        }

        return peerLinkItemDto.getXrefid();
    }

    public ClosableQuery getClosableQuery(Query query) {
        return new ClosableQuery(query);
    }

    public List<Node> resolvePathUsingQuery(String mapUUID, String topicUUID, String preset, String presetid, Session session) {
        Map<String, String> queryPredicates = getQueryPredicatesForFilesQuery(mapUUID, topicUUID, preset, presetid);
        PredicateGroup predicateGroup = PredicateGroup.create(queryPredicates);

        List<Node> pages = new ArrayList<>();
        // try-with-resources closes the query wrapper even when iteration fails. Any exception,
        // including an unbound null queryBuilder, is logged and yields a possibly partial list
        // rather than propagating.
        try (ClosableQuery closableQuery = getClosableQuery(queryBuilder.createQuery(predicateGroup, session))) {
            SearchResult searchResult = closableQuery.getResults();
            for (Hit hit : searchResult.getHits()) {
                // Hits whose path no longer exists are skipped, so the result holds only live
                // nodes. The list may be empty but is never null.
                if (hit != null && session.nodeExists(hit.getPath())) {
                    pages.add(hit.getNode());
                } else {
                    log.warn("Unable to locate node in repository");
                }
            }
        } catch (Exception e) {
            log.error("Repository exception occurred while fetching pages", e);
        }
        return pages;
    }

    public Map<String, String> getQueryPredicatesForFilesQuery(String rootMapUUID, String topicUUID, String preset, String presetid) {
        Map<String, String> predMap = new HashMap<>();
        predMap.put("type", "cq:Page");
        predMap.put("path", "/content");
        // With no root map UUID the map condition is omitted, so pages for the topic from any map
        // match.
        if (StringUtils.isNotEmpty(rootMapUUID)) {
            predMap.put("group.1_property", "jcr:content/rootMapUUID");
            predMap.put("group.1_property.value", rootMapUUID);
        }
        // The topic condition is always added, even when topicUUID is null or empty.
        predMap.put("group.2_property", "jcr:content/topicUUID");
        predMap.put("group.2_property.value", topicUUID);
        // presetid takes precedence over preset. Only one of them ever becomes group 3, and with
        // neither set, pages from any preset match.
        if (StringUtils.isNotEmpty(presetid)) {
            predMap.put("group.3_property", "jcr:content/presetid");
            predMap.put("group.3_property.value", presetid);
        } else if (StringUtils.isNotEmpty(preset)) {
            predMap.put("group.3_property", "jcr:content/preset");
            predMap.put("group.3_property.value", preset);
        }

        predMap.put("orderby", "@jcr:content/cq:lastModified");
        predMap.put("orderby.sort", "DESC");
        // A limit of -1 returns every match instead of the default page of results, so callers see
        // all candidates before taking the first.
        predMap.put("p.limit", "-1");

        return predMap;
    }

    protected void bindDataStore(GenerationDataStore genStore) {
        dataStore = genStore;
    }

    protected void unbindDataStore(GenerationDataStore genStore) {
        // Unbinding clears the field only when the departing service is the one currently bound.
        // This stops a late unbind of an old reference from wiping a newer binding.
        if (dataStore == genStore) {
            dataStore = null;
        }
    }

    protected void bindQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    protected void unbindQueryBuilder(QueryBuilder queryBuilder) {
        // Same identity check as unbindDataStore, for the query builder reference.
        if (this.queryBuilder == queryBuilder) {
            this.queryBuilder = null;
        }
    }
}
