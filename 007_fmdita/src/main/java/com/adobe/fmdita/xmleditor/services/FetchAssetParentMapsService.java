/*
 * Builds one response entry per requested asset, listing the DITA maps that directly reference it.
 * Each asset string is URL-decoded, turned into a reference and run through the path converter to
 * get a repository path. The uuids in the asset's guidesDirectParentMaps property are then
 * resolved to a path and title. A map shared by several assets is resolved only once, because a
 * uuid-keyed cache lasts for the whole call. Entries come back in request order, and each entry's
 * parent maps are sorted by title.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.concrete.PathConverter;
import com.adobe.fmdita.xmleditor.dto.FetchAssetParentMapResponseDTO;
import com.adobe.fmdita.xmleditor.dto.FetchAssetParentMapsRequestDTO;
import com.adobe.fmdita.xmleditor.dto.ParentMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = FetchAssetParentMapsService.class)
public class FetchAssetParentMapsService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Fetches parent map of given assets
     * 
     * @throws RepositoryException
     */
    public List<FetchAssetParentMapResponseDTO> fetchAssetParentMaps(FetchAssetParentMapsRequestDTO requestDTO,
        ResourceResolver resourceResolver) throws RuntimeException, RepositoryException, UnsupportedEncodingException {
        List<String> assets = requestDTO.getAssets();
        Session session = resourceResolver.adaptTo(Session.class);
        List<FetchAssetParentMapResponseDTO> response = new ArrayList<FetchAssetParentMapResponseDTO>();

        // Created per call and shared by every asset in this request, so the same parent map uuid
        // is resolved at most once per call and never across calls.
        Map<String, ParentMap> uuidToPathCache = new HashMap<String, ParentMap>();

        // Checked before the loop, so a missing session fails the whole request without producing
        // any entries.
        if (session == null) {
            logger.warn("Error while fetching asset parent maps, could not obtain Session object.");
            throw new RepositoryException("Error while fetching asset parent maps, could not obtain Session object.");
        }

        for (String asset : assets) {
            // Standard form decoding with UTF-8, e.g. "%2Fcontent%2Fdam%2Fa.dita" becomes
            // "/content/dam/a.dita", and a literal "+" becomes a space.
            String absPath = URLDecoder.decode(asset, StandardCharsets.UTF_8.toString());
            Reference ref = ReferenceFactory.getInstance().getReference(null, absPath);
            ref = (Reference) ref.accept((ReferenceVisitor) PathConverter.getinstance(session));
            FetchAssetParentMapResponseDTO dto = new FetchAssetParentMapResponseDTO();
            dto.setPath(ref.getResourcePath());
            // Starts with an empty list, so an asset without the property, or with an unresolvable
            // path, still appears in the response with no parent maps.
            dto.setParentMaps(new ArrayList<>());
            // A blank or nonexistent converted path is logged and the entry is still added with
            // its empty list, so the response size always matches the request size.
            if (ref != null && !StringUtils.isBlank(ref.getResourcePath())
                    && session
                            .nodeExists(ref.getResourcePath())) {
                Node assetNode = session.getNode(ref.getResourcePath());
                // getNode throws when the asset has no jcr:content child, and that exception
                // leaves the method, ending the whole call rather than skipping the asset.
                Node contentNode = assetNode.getNode("jcr:content");
                if (contentNode.hasProperty("guidesDirectParentMaps")) {
                    dto.setParentMaps(this.getParentMapList(contentNode, session, uuidToPathCache));
                }
            } else {
                logger.warn("Unable to find asset {}", asset);
                logger.error("Error: Skipping {}, as the asset path is invalid", asset);
            }
            response.add(dto);
        }
        return response;
    }

    /**
     * Get list of existing parent maps of given asset
     * 
     * @throws RepositoryException
     */
    private List<ParentMap> getParentMapList(Node contentNode, Session session, Map<String, ParentMap> uuidToPathCache)
            throws RepositoryException {
        List<ParentMap> parentMapList = new ArrayList<ParentMap>();
        // getValues expects a multi-valued property; each value is read as a uuid string.
        for (Value value : contentNode.getProperty("guidesDirectParentMaps").getValues()) {
            try {
                logger.debug("checking parent map {}", value);
                String uuid = value.getString();
                ParentMap parentMap = getParentMapFromCache(uuidToPathCache, uuid, session);
                parentMapList.add(parentMap);
            } catch (Exception e) {
                logger.warn("Error: Skipping {} from parent maps as the guid is invalid", value);
                logger.warn("Unable to get path for node due to ", e);
                continue;
            }
        }
        // Case-insensitive title order, e.g. titles "beta" and "Alpha" come out as "Alpha",
        // "beta".
        Collections.sort(parentMapList,Comparator.comparing(ParentMap::getTitle,String.CASE_INSENSITIVE_ORDER));
        return parentMapList;
    }

    /**
     * Get parent map entry either from cache (if already present) or fetch uuid to
     * path from UUID and add it to the cache
     * 
     * @throws Exception
     */
    private ParentMap getParentMapFromCache(Map<String, ParentMap> uuidToPathCache, String uuid, Session session)
            throws Exception {
        // A cache hit returns the same ParentMap instance that an earlier asset already received.
        if (uuidToPathCache.containsKey(uuid))
            return uuidToPathCache.get(uuid);
        else {
            logger.debug("fetching path for parent map {}", uuid);
            String parentMapPath = getParentMapPath(uuid, session);
            logger.debug("fetching title for parent map {}", parentMapPath);
            String title = MiscUtils.getTitle(parentMapPath, session);
            ParentMap parentMap = new ParentMap(title, parentMapPath, uuid);
            // Stored only after both path and title resolved, so a failed lookup caches nothing
            // and a later asset with the same uuid tries again.
            uuidToPathCache.put(uuid, parentMap);
            return parentMap;
        }
    }

    /**
     * get parent map path
     */
    String getParentMapPath(String uuid, Session session) {
        return UuidUtils.getPathFromUUID(uuid, session);
    }

}
