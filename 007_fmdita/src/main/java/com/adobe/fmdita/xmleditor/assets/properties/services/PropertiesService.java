/*
 * Resolves requested assets and fills a per-asset property response for them.
 * getAssetPropertyRequestDto must run first: it maps each asset between path and UUID by asset
 * type, resolves the root map and its key space, and records whether each node exists.
 * addProperties then builds the response, first with path, found and GUID entries plus any
 * requested inferred keys such as title or parent maps, then with named JCR properties read from
 * each found asset. Subclasses supply JCR path mapping and the title, map and topics report
 * services. Lookup failures are logged and yield null, empty or false values; only a key space
 * failure aborts with GuidesException.
 */
package com.adobe.fmdita.xmleditor.assets.properties.services;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.ReferenceType;
import com.adobe.fmdita.ditamaputils.MapUtilities;
import com.adobe.fmdita.docstateutil.DocumentStateUtil;
import com.adobe.fmdita.folderprofiles.FolderProfileService;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.adobe.fmdita.xmleditor.assets.properties.dto.AssetInfoDao;
import com.adobe.fmdita.xmleditor.assets.properties.dto.AssetPropsDao;
import com.adobe.fmdita.xmleditor.assets.properties.dto.AssetPropsRequestDto;
import com.adobe.fmdita.xmleditor.assets.properties.dto.AssetsPropsResponseDto;
import com.adobe.fmdita.xmleditor.assets.properties.enums.InferredPropertiesKeys;
import com.adobe.fmdita.xmleditor.dto.ParentMap;
import com.adobe.fmdita.xmleditor.services.TopicsReportService;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.GuidesException;
import com.adobe.guides.dto.TitleRequestDTO;
import com.adobe.guides.dto.TitleResponseDTO;
import com.adobe.guides.service.TitleService;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PropertiesService {
    private static final Logger log = LoggerFactory.getLogger(PropertiesService.class);

	public abstract String getPath(String path, String rootMap, Session session);
    /**
     * addQueriedProperties calls this with a null session, so an implementation reached from there
     * gets no session to resolve with.
     */
    public abstract String getJCRPath(String uri, Session session);
    /**
     * May return null, in which case both getTitleForAsset overloads skip the service and read the
     * title from the node.
     */
    public abstract TitleService getTitleSerivce();
    public abstract MapUtilities getMapUtilities();
    public abstract TopicsReportService getTopicsReportService();

    /**
     * Keys of the result are the property paths exactly as requested, which is what
     * addQueriedProperties looks them up by. A missing or unreadable node gives an empty map.
     * Failures on a single property are caught inside readProperty, so one bad property does not
     * drop the others.
     */
    public Map<String, Object> getAssetVersionProperties(String jcrContentPath, String[] properties, Session session) {
        Map<String, Object> res = new HashMap<>();
        try {
            if (!session.nodeExists(jcrContentPath)) {
                return res;
            }
            Node node = session.getNode(jcrContentPath);
            for (String propertyPath : properties) {
               readProperty(propertyPath, node, jcrContentPath, res, session);
            }
            return res;
        } catch (RepositoryException ex) {
            log.warn("Error: in get properties of path {}", jcrContentPath, ex);
        }
        return res;
    }


    /**
     * A multi-valued property becomes a List of the string form of each value, and a single one
     * becomes its string. An absent property or a repository error gives an empty Optional.
     */
    Optional<Object> getNodeProperty(Node propertyNode, String propertyKey) {
        try {
            if (propertyNode.hasProperty(propertyKey)) {
                Property  property = propertyNode.getProperty(propertyKey);
                if (property.isMultiple()) {
                    List<String> values = new ArrayList<>();
                    for (Value value:property.getValues() ) {
                       values.add(value.getString());
                    }
                    return Optional.ofNullable(values);
                } else {
                    return Optional.ofNullable(property.getString());
                }
            }
        } catch (RepositoryException e) {
            log.warn("Error: in in getting version property {} ", propertyKey, e);
        }
        return Optional.empty();
    }

    /**
     * propertyPath is split by PathUtils into a parent part and a property name. The parent part
     * is resolved under jcrContentPath, so a key with a sub-node part is read from that child
     * node.
     */
    private void readProperty(String propertyPath, Node node, String jcrContentPath, Map<String, Object> res, Session session) {
        try {
            String propertyNodePath = PathUtils.getNodeParentPath(propertyPath);
            String propertyKey = PathUtils.getNodeName(propertyPath);
            Node propertyNode = node;
            String propertyNodeJcrPath = PathUtils.appendPath(jcrContentPath,propertyNodePath);
            // When the parent part is empty or that child node does not exist, the base node is
            // used. A property of the same name on the content node itself can then be returned.
            if (!StringUtils.isEmpty(propertyNodePath) && session.nodeExists(propertyNodeJcrPath)) {
                propertyNode = session.getNode(propertyNodeJcrPath);
            }
            if (propertyNode.hasProperty(propertyKey)) {
                Optional<Object> property = getNodeProperty(propertyNode, propertyKey);

                // If the property is present, we store it in the result
                if(property.isPresent()) {
                    // Stored under the full requested path, not the bare property name, so
                    // different sub-nodes with equal property names don't collide.
                    res.put(propertyPath, property.get());
                }
            }
        } catch (RepositoryException e) {
            log.warn("Error: in getting version property information of {}", propertyPath, e);
        }
    }

    public AssetPropsDao getAssetPropertyRequestDto(AssetPropsRequestDto requestDto, Session session) {
        //create assets map with assetRequestDao
        //fill in base values and return asset props dao
        AssetPropsDao assetPropsDao = new AssetPropsDao().setAssetType(requestDto.getAssetType()).setInferredProperties(requestDto.getQuery().getInferredProperties()).setPropertiesQuery(requestDto.getQuery().getPropertiesQuery());
        //return without assets when none are requested
        if(requestDto.getAssets()==null) return assetPropsDao;
        //for asset type uuid the root map is resolved to its path
        String rootMap = ReferenceType.UUID.equals(assetPropsDao.getAssetType()) ? getPathFromUuid(requestDto.getRootMap(),session) : requestDto.getRootMap();

        // The root map may be null here when UUID resolution fails; getKeySpace then returns an
        // empty map rather than failing.
        assetPropsDao.setRootMap(rootMap);
        try {
            // The checked ApplicationException is rethrown unchecked. This is the only lookup
            // failure in the request path that aborts the whole call.
            assetPropsDao.setKeySpace(getKeySpace(rootMap, session));
        } catch (ApplicationException e) {
            throw new GuidesException(" Failed to get keyspace for rootmap ", e);
        }
        // Entries are trimmed and blank ones are dropped, so the trimmed string becomes the
        // asset's key in the values map.
        requestDto.getAssets().stream().map(String::trim).filter(StringUtils::isNotBlank).forEach(asset ->{
            // For PATH requests the UUID is looked up and the input is the path. For UUID requests
            // the reverse happens. For any other asset type both fields are the raw input.
            String uuid = ReferenceType.PATH.equals(assetPropsDao.getAssetType()) ? getUuidFromPath(asset, session) : asset;
            String path = ReferenceType.UUID.equals(assetPropsDao.getAssetType()) ? getPathFromUuid(asset, session) : asset;
            // Blank lookup results are normalised to null, so later checks see null rather than
            // empty strings.
            if (StringUtils.isBlank(uuid)) {
                uuid = null;
                log.debug("Failed to get UUID for Path {} ", asset);
            }
            if (StringUtils.isBlank(path)) {
                path = null;
                log.debug("Failed to get path for UUID {} ", asset);
            }
            assetPropsDao.addToValuesMap(asset, addAsset(uuid, path, session));
        });
        return assetPropsDao;
    }

    @VisibleForTesting
    protected String getUuidFromPath(String path, Session session) {
        return UuidUtils.getUUID(path, session);
    }

    @VisibleForTesting
    protected String getPathFromUuid(String uuid, Session session) {
        return UuidUtils.getPathFromUUID(uuid, session);
    }

    /**
     * Found is decided by the path alone. A null path, as left by a failed UUID lookup, always
     * yields found false, whatever the UUID is.
     */
    public AssetInfoDao addAsset(String uuid, String path, Session session) {
        AssetInfoDao assetInfoDao = new AssetInfoDao();
        assetInfoDao.setUuid(uuid).setPath(path).setFound(isNodePresent(path, session));
        return assetInfoDao;
    }

    /**
     * The common step creates the response and the optional step adds to that same object, so this
     * order is required.
     */
    public AssetsPropsResponseDto addInferredProperties(Session session, AssetPropsDao requestDto) {
        AssetsPropsResponseDto assetsPropsResponseDto = addCommonInferredProperties(requestDto);
        assetsPropsResponseDto = addOptionalInferredKeys(session, requestDto, assetsPropsResponseDto);
        return assetsPropsResponseDto;
    }

    public AssetsPropsResponseDto addCommonInferredProperties(AssetPropsDao requestDto) {
        AssetsPropsResponseDto assetsPropsResponseDto = new AssetsPropsResponseDto();
        for (Map.Entry<String, AssetInfoDao> entry : requestDto.getAssets().entrySet()) {
            // An asset counts as found here only if its node existed at resolution time and its
            // path is non-blank.
            if (entry.getValue().isFound() && StringUtils.isNotBlank(entry.getValue().getPath())) {

                assetsPropsResponseDto.addPathProperty(entry.getKey(), entry.getValue().getPath())
                        .addFoundProperty(entry.getKey(), entry.getValue().isFound());

                //the GUID is only added in UUID or cloud environments
                if (Environment.isUUID() || Environment.isCLOUD()) {
                    assetsPropsResponseDto.addGuidProperty(entry.getKey(), entry.getValue().getUuid());
                }
            } else {
                // Unresolved assets always get explicit null path and GUID entries and found
                // false, so every requested key appears in the response.
                assetsPropsResponseDto .addPathProperty(entry.getKey(), null)
                        .addFoundProperty(entry.getKey(), false).addGuidProperty(entry.getKey(), null);
            }
        }
        return assetsPropsResponseDto;
    }


    public Map<String, String> getKeySpace(String rootmap, Session session) throws ApplicationException {
        // A null or empty root map gives a new empty map without calling the map utilities.
        return StringUtils.isNotEmpty(rootmap) ? getMapUtilities().getKeySpaceForAMap(rootmap, session) : new HashMap<>();
    }

    /**
     * Adds one entry per requested inferred key for every asset, including assets that were not
     * found. With no inferred keys requested, the response is returned unchanged.
     */
    public AssetsPropsResponseDto addOptionalInferredKeys(Session session, AssetPropsDao assetPropsDao, AssetsPropsResponseDto assetsPropsResponseDto) {
        List<InferredPropertiesKeys> inferredPropertiesKeysList = assetPropsDao.getInferredProperties();
        if (inferredPropertiesKeysList.isEmpty()) {
            return assetsPropsResponseDto;
        }

        // Shared by every asset in this call and passed to the topics report service, so parent
        // map lookups can be reused across assets.
        Map<String,ParentMap> uuidToPathCache = new HashMap<>();

        assetPropsDao.getAssets().forEach((key, assetInfoDto) -> {
            inferredPropertiesKeysList.forEach(currentKey -> {
                // Not-found assets pass a null path to each getter. The getters then return null,
                // an empty string or an empty list instead of failing.
                String path = assetInfoDto.isFound() && StringUtils.isNotBlank(assetInfoDto.getPath()) ? assetInfoDto.getPath() : null;
                switch (currentKey) {
                    case TITLE:
                        // Without a root map, the title is resolved against the root map found
                        // from the folder profile for the asset's path. Otherwise the request's
                        // key space is used.
                        String title = StringUtils.isEmpty(assetPropsDao.getRootMap()) ?
                                getTitleForAsset(path, FolderProfileService.getRootMapGivenPath(session, path), session):
                                getTitleForAsset(path, assetPropsDao.getKeySpace(), session);
                        assetsPropsResponseDto.addToInferredPropMap(key, InferredPropertiesKeys.TITLE.fromValue(), title);
                        break;
                    case FILENAME:
                        assetsPropsResponseDto.addToInferredPropMap(key, InferredPropertiesKeys.FILENAME.fromValue(), getFilenameForAsset(path));
                        break;
                    case BASENAME:
                        assetsPropsResponseDto.addToInferredPropMap(key, InferredPropertiesKeys.BASENAME.fromValue(), getBaseNameForAsset(path));
                        break;
                    case CHECKOUT_BY:
                        assetsPropsResponseDto.addToInferredPropMap(key, InferredPropertiesKeys.CHECKOUT_BY.fromValue(), getCheckOutBy(path, session));
                        break;
                    case DOCSTATE:
                        assetsPropsResponseDto.addToInferredPropMap(key, InferredPropertiesKeys.DOCSTATE.fromValue(), getDocstateForAsset(path, session));
                        break;
                    case AUTHOR:
                        assetsPropsResponseDto.addToInferredPropMap(key, InferredPropertiesKeys.AUTHOR.fromValue(), getAuthorForAsset(path, session));
                        break;
                    case PARENT_MAP:
                        assetsPropsResponseDto.addToInferredPropMap(key, InferredPropertiesKeys.PARENT_MAP.fromValue(), getParentMapsForAsset(path, session, uuidToPathCache, assetPropsDao.getKeySpace()));
                    default:
                }
            });

        });

        return assetsPropsResponseDto;
    }

    /**
     * A blank path or a repository error both count as absent, so callers never see an exception
     * from this check.
     */
    public boolean isNodePresent(String path, Session session) {
        if (StringUtils.isBlank(path)) {
            log.debug("Path is blank for node present ");
            return false;
        }
        try {
            return session.nodeExists(path);
        } catch (RepositoryException e) {
            log.debug("Failed to check if {} exists ", path, e);
            return false;
        }
    }

    /**
     * Any exception, including one caused by a null path, yields null, which is then reported as
     * the checkout owner.
     */
    public String getCheckOutBy(String path, Session session) {
        try {
            return VersionControlManager.getLockOwner(path,session);
        } catch (Exception e) {
            log.debug("Failed to get locstatus for path {} ",path, e);
            return null;
        }
    }

    /**
     * FilenameUtils keeps the last path segment, so "/a/b/topic.dita" gives "topic.dita" and a
     * null path gives null.
     */
    public String getFilenameForAsset(String path) {
        return FilenameUtils.getName(path);
    }

    /**
     * Also drops the extension, so "/a/b/topic.dita" gives "topic".
     */
    public String getBaseNameForAsset(String path) {
        return FilenameUtils.getBaseName(path);
    }

    public String getDocstateForAsset(String path, Session session) {
        return DocumentStateUtil.getDocState(path, session);
    }

    /**
     * Sends a single title request to the title service with the key space and reads the entry for
     * path. Any exception, including one from a response with no entry for path, falls back to the
     * node title. The result is null only if both attempts fail.
     */
    public String getTitleForAsset(String path, Map<String, String> keySpace, Session session) {
        TitleRequestDTO titleRequestDTO = new TitleRequestDTO(path, "");
        List<TitleRequestDTO> titleRequests = new ArrayList<>();
        titleRequests.add(titleRequestDTO);
        try {
            if (getTitleSerivce() != null) {
                //map of <path,title response DTO>
                Map<String, TitleResponseDTO> titles = getTitleSerivce().getTitles(titleRequests, keySpace, session);
                TitleResponseDTO titleResponseDTO = titles.get(path);
                return titleResponseDTO.getTitle();
            }
        } catch (Exception e) {
            log.debug("failed to get title for file ", e);
        }
        try {
            //falls back to the title read from the node
            return MiscUtils.getTitle(path, session);
        } catch (Exception e) {
            log.debug("failed to get title from node ", e);
        }
        return null;
    }
    /**
     * Same as the key space overload, except that the root map path is handed to the title service
     * for it to resolve titles against.
     */
    public String getTitleForAsset(String path, String rootMap, Session session) {
        TitleRequestDTO titleRequestDTO = new TitleRequestDTO(path, "");
        List<TitleRequestDTO> titleRequests = new ArrayList<>();
        titleRequests.add(titleRequestDTO);
        try {
            if (getTitleSerivce() != null) {
                //map of <path,title response DTO>
                Map<String, TitleResponseDTO> titles = getTitleSerivce().getTitles(titleRequests, rootMap, session);
                TitleResponseDTO titleResponseDTO = titles.get(path);
                return titleResponseDTO.getTitle();
            }
        } catch (Exception e) {
            log.debug("failed to get title for file ", e);
        }
        try {
            //falls back to the title read from the node
            return MiscUtils.getTitle(path, session);
        } catch (Exception e) {
            log.debug("failed to get title from node ", e);
        }
        return null;
    }
    /**
     * Inferred properties go in first, then queried ones are added to the same response.
     */
    public AssetsPropsResponseDto addProperties(Session session, AssetPropsDao requestDto) {
        AssetsPropsResponseDto assetsPropsResponseDto = addInferredProperties(session, requestDto);
        assetsPropsResponseDto = addQueriedProperties(session, requestDto, assetsPropsResponseDto);
        return assetsPropsResponseDto;
    }

    /**
     * Returns the response unchanged when no properties are queried. Otherwise each queried name
     * per asset ends in exactly one of three ways: a value, a missing entry, or nothing for assets
     * that were not found.
     */
    public AssetsPropsResponseDto addQueriedProperties(Session session, AssetPropsDao assetPropsDao, AssetsPropsResponseDto assetsPropsResponseDto) {
        List<String> queryPropertyList = assetPropsDao.getPropertiesQuery();
        if (queryPropertyList.isEmpty()) {
            return assetsPropsResponseDto;
        }


        assetPropsDao.getAssets().forEach((key, assetInfoDto) -> {
            // Only assets that were found with a non-blank path are read, from the JCR path the
            // subclass maps them to. The others get an empty map, so every lookup below is null.
            Map <String, Object> properties = assetInfoDto.isFound() && StringUtils.isNotBlank(assetInfoDto.getPath()) ? getAssetVersionProperties(getJCRPath(assetInfoDto.getPath(), null), queryPropertyList.toArray(new String[0]), session) : new HashMap<>();
            queryPropertyList.forEach(currentProperty -> {

                Object value = properties.getOrDefault(currentProperty, null);
                // Null values are never stored. For a found asset, a property absent from the node
                // is reported as missing instead.
                if (value != null) {
                    assetsPropsResponseDto.addToValuesMap(key, currentProperty, value);
                } else if (assetInfoDto.isFound()) {
                    assetsPropsResponseDto.addToMissingProperties(key, currentProperty);
                }
            });
        });

        return assetsPropsResponseDto;
    }

    /**
     * Parent maps are resolved from the asset's jcr:content child node. A null path, a missing
     * node or any service failure yields an empty list.
     */
    public List<ParentMap> getParentMapsForAsset(String path, Session session, Map<String,ParentMap> cache, Map<String, String> keySpace) {
        try {
            Node node = session.getNode(path);
            Node contentNode = node.getNode("jcr:content");

            return getTopicsReportService().getParentMapList(contentNode, session,cache, keySpace);
        } catch (Exception e) {
            log.debug("failed to get parent maps for file ", e);
        }
        return new ArrayList<>();
    }

    /**
     * Reads jcr:lastModifiedBy from the jcr:content child. An empty string means either that the
     * property is absent or that the lookup failed.
     */
    public String getAuthorForAsset(String path, Session session) {
        try {
            javax.jcr.Node node = session.getNode(path);
            Node contentNode = node.getNode("jcr:content");
            String author = "";
            if (contentNode != null && contentNode.hasProperty("jcr:lastModifiedBy"))
                author = contentNode.getProperty("jcr:lastModifiedBy").getString();
            return author;
        } catch (Exception e) {
            log.debug("failed to get author for file ", e);
        }
        return "";
    }
}
