/*
 * Finds DAM assets whose parent-map property holds a given map's UUID, works out an item type from
 * a path, writes a DOM document into a repository resource, and reads lock owners and tags. A
 * reference lookup goes from getReferences to getQueryPredicatesForReferences (scope, asset type,
 * UUID match, paging), then to addFileTypeInfo (OR'ed node-name patterns), then into a
 * PredicateGroup that executeQueryAndReturnPathResult runs to collect hit paths. The QueryBuilder
 * and ClosableResourceFactory are service references that the bind methods set and the unbind
 * methods clear, and queries and tag lookups need them bound. getBinaryInputStream serializes a
 * document for extracted, which writes it to the resource at a path.
 */
package com.adobe.aem.guides.utils;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.aem.guides.utils.constants.EditorConstants;
import com.adobe.fmdita.common.ClosableQuery;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.common.ItemType;
import com.adobe.fmdita.common.XmlGlobals;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.exception.ApplicationException;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.cq.tagging.Tag;
import com.day.cq.tagging.TagManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

@Component
@Service(ReportUtils.class)
@Properties({
    @Property(name = "service.description", value = {
        "Utils for Report services"}), 
    @Property(name = "service.vendor", value = {"Adobe"})
})
public class ReportUtils  {
    private final Logger log = LoggerFactory.getLogger(ReportUtils.class);
    // Formatted with a 1-based counter, so a count of 1 gives "group.1_nodename"; these keys all
    // sit in the group that addFileTypeInfo marks as OR.
    private final String groupQueryString = "group.%s_nodename";
    private @Reference ClosableResourceFactory closableResourceFactory;
    private @Reference QueryBuilder queryBuilder ;

    // Unpaged form: it takes limit -1 and offset 0 from the three-argument predicate builder, and
    // the result is a set of hit paths, so duplicates collapse and hit order is lost.
    public Set<String> getReferences(String mapPath, Session session, boolean isDirect, ItemType... types) {
        Map<String, String> queryPredicates = getQueryPredicatesForReferences(mapPath, session, isDirect);
        addFileTypeInfo(queryPredicates, types);
        PredicateGroup group = PredicateGroup.create(queryPredicates);
        return executeQueryAndReturnPathResult(group, session);
    }

    public Set<String> getReferences(String mapPath,
                                     Session session,
                                     boolean isDirect,
                                     ItemType[] types,
                                     long limit,
                                     long offset) {
        Map<String, String> queryPredicates = getQueryPredicatesForReferences(mapPath, session, isDirect, limit, offset);
        // Asks Query Builder to estimate the total rather than count every match, which keeps
        // paged calls cheaper.
        queryPredicates.put("p.guessTotal", "true");
        addFileTypeInfo(queryPredicates, types);
        PredicateGroup group = PredicateGroup.create(queryPredicates);
        return executeQueryAndReturnPathResult(group, session);
    }

    public Set<String> executeQueryAndReturnPathResult(PredicateGroup group, Session session) {
        Set<String> nodeResult = new HashSet<>();
        // ClosableQuery lets try-with-resources close the query, and a RepositoryException is only
        // logged, so callers get an empty or partial set instead of an exception.
        try (ClosableQuery query = new ClosableQuery(queryBuilder.createQuery(group, session))
        ) {
            SearchResult result = query.getResults();
            for (Hit hit : result.getHits()) {
                nodeResult.add(hit.getPath());
            }
        } catch (RepositoryException e) {
            log.error("Repository exception occurred while fetching nodes", e);
        }
        return nodeResult;
    }

    // Adds OR'ed node name patterns for the requested item types
    public void addFileTypeInfo(Map<String, String> queryPredicates, ItemType[] types){
        // With OR set, an asset matches if its node name fits any one pattern; if no types are
        // given, the group holds only this flag.
        queryPredicates.put("group.p.or", "true");
        // One counter serves every type so the keys stay unique; {DITATOPIC, DITAMAP} yields
        // group.1 *.dita, group.2 *.xml and group.3 *.ditamap, while other types add no pattern.
        int count = 0;
        for (ItemType type : types){
            if (type.equals(ItemType.DITATOPIC)){
                queryPredicates.put(String.format(groupQueryString, ++count), EditorConstants.DITA_EXTENSION);
                queryPredicates.put(String.format(groupQueryString, ++count), EditorConstants.XML_EXTENSION);
            }
            if (type.equals(ItemType.DITAMAP)){
                queryPredicates.put(String.format(groupQueryString, ++count), EditorConstants.DITAMAP_EXTENSION);
            }
        }
    }

    public Map<String, String> getQueryPredicatesForReferences(String mapPath,
                                                              Session session,
                                                              boolean isDirect,
                                                              long limit,
                                                              long offset) {
        Map<String, String> queryPredicates = new HashMap<>();
        // Only dam:Asset nodes under /content/dam are searched, and an asset matches when the
        // chosen property holds the map's UUID.
        queryPredicates.put("path", "/content/dam");
        queryPredicates.put("p.limit", String.valueOf(limit));
        queryPredicates.put("p.offset", String.valueOf(offset));
        queryPredicates.put("type", "dam:Asset");
        queryPredicates.put("property.value", UuidUtils.getUUID(mapPath, session));
        // isDirect only chooses which of the two parent-map properties is compared with the UUID.
        if (isDirect){
            queryPredicates.put("property", "jcr:content/guidesDirectParentMaps");
        }
        else {
            queryPredicates.put("property", "jcr:content/guidesParentMaps");
        }
        return queryPredicates;
    }

    public Map<String, String> getQueryPredicatesForReferences(String mapPath, Session session, boolean isDirect) {
        // A p.limit of -1 tells Query Builder to return all matches.
        return getQueryPredicatesForReferences(mapPath, session, isDirect, -1, 0);
    }

    public String getType(String path) {
        // The path is lowercased before any check, so "/content/dam/Guide.DITAMAP" can match the
        // map check; the checks run in order and the first match wins, with OTHERS when none
        // match.
        path = path.toLowerCase();
        String ext = FilenameUtils.getExtension(path);
        if (FileUtils.isDitaMapExtension(path))
            return ItemType.DITAMAP.toString();
        else if (FileUtils.isDitaTopicExtension(path))
            return ItemType.DITATOPIC.toString();
        else if (XmlGlobals.DOCUMENT_FILE_EXTENSIONS.contains(ext.toLowerCase()))
            return ItemType.DOCUMENT.toString();
        else if (FileUtils.isImageFileExtension(path))
            return ItemType.IMAGE.toString();
        else if (FileUtils.isVideoFileExtension(path))
            return ItemType.VIDEO.toString();
        else if (FileUtils.isAudioFileExtension(path))
            return ItemType.AUDIO.toString();
        else
            return ItemType.OTHERS.toString();
    }

    public Set<String> getResolvedBackRefs(com.adobe.fmdita.uuid.Reference reference, Session session) throws Exception {
        // Each backward reference is reduced to its resource path, and collecting into a set drops
        // repeated paths.
        return ReferenceManagement.getBackwardReferences(reference, session)
                .stream()
                .map(com.adobe.fmdita.uuid.Reference::getResourcePath)
                .collect(Collectors.toSet());
    }

    public InputStream getBinaryInputStream(Document document) throws TransformerException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        document.setXmlStandalone(true);
        Source xmlSource = new DOMSource(document);
        Result outputTarget = new StreamResult(outputStream);
        DocumentType doctype = document.getDoctype();
        Transformer transformer = TransformerProvider.newInstance().newTransformer();
        // The identity transform drops the doctype unless its public and system ids are passed as
        // output properties, so they are copied here whenever the document has one.
        if (doctype != null){
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
        }
        transformer.transform(xmlSource, outputTarget);
        // The whole serialized document is buffered in memory before it is handed back as a
        // stream.
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    public void extracted(ResourceFactory rFactory, String path, Document document)
            throws ApplicationException, RepositoryException, TransformerException {
        // The path is turned into a JcrResource through the factory's accept visitor, and the
        // document's serialized bytes are written to it.
        JcrResource resource = ReferenceFactory.getInstance().getReference(null, path).accept(rFactory);
        resource.writeStreamToResource(getBinaryInputStream(document));
    }

    public String getCheckedOutBy(String path, Session session) throws RepositoryException{
        // session.getNode throws PathNotFoundException if the path or its jcr:content child is
        // missing.
        Node contentNode = session.getNode(path).getNode("jcr:content");
        if (contentNode.hasProperty("cq:drivelock")){
            return contentNode.getProperty("cq:drivelock").getString();
        }
        // Null means the content node has no cq:drivelock property.
        return null;
    }

    public Map<String, List<String>> fetchTagsForAssets(Set<String> assets) {
        // LinkedHashMap keeps the order in which the input set yields its assets.
        Map<String, List<String>> tagIds = new LinkedHashMap<>();
        // The service-user resolver is closed by try-with-resources; the TagManager and resources
        // taken from it are only used inside this block.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resourceResolver = closableResolver.getResolver();
            TagManager tagManager = resourceResolver.adaptTo(TagManager.class);
            Map<String, Resource> assetResources = new LinkedHashMap<>();

            for (String asset : assets) {
                // Turns "/content/dam/a.dita" into "/content/dam/a.dita/jcr:content/metadata";
                // separatorsToUnix keeps forward slashes on hosts whose concat uses backslashes.
                String metdataNodePath = FilenameUtils
                        .separatorsToUnix(FilenameUtils.concat(asset, "jcr:content/metadata"));
                assetResources.put(asset, resourceResolver.getResource(metdataNodePath));
            }

            for (Map.Entry<String, Resource> entry : assetResources.entrySet()) {
                String asset = entry.getKey();
                Resource assetResource = entry.getValue();

                Tag[] tags = tagManager.getTags(assetResource);
                // Tag IDs are sorted so each asset's list comes back in a stable order.
                List<String> tagsInfo = Arrays.stream(tags)
                        .map(Tag::getTagID)
                        .sorted()
                        .collect(Collectors.toList());

                tagIds.put(asset, tagsInfo);
            }
        } catch (Exception e) {
            // Any failure is logged with the asset set, and assets handled before it keep their
            // entries in the returned map.
            log.error("Error while fetching tags for assets: {}", assets, e);
        }
        return tagIds;
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        // Clearing only when the same instance is unbound keeps a replacement that was bound
        // before the old one left.
        if (this.closableResourceFactory == closableResourceFactory)
            this.closableResourceFactory = null;
    }

    protected void bindQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    protected void unbindQueryBuilder(QueryBuilder queryBuilder) {
        // The same identity check as for the resource factory, so a newer QueryBuilder is not
        // cleared by the old one's unbind.
        if (this.queryBuilder == queryBuilder)
            this.queryBuilder = null;
    }

}
