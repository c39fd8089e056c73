package com.adobe.fmdita.xmleditor.assets.properties.dto;

import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.ReferenceType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

/**
 * Dto to handle request properties.
 */
public class AssetPropsRequestDto {

    private List<String> assets;
    private AssetPropsQueriesDto query;
    private ReferenceType referenceType;
    private String rootMap;

    /**
     * Upper bound on the number of assets in one request, enforced in validate().
     */
    private static final Integer MAX_ALLOWED_ASSETS = 1000;

    /**
     * Only "assets" is required. When "type" is missing or null, the reference type defaults to
     * PATH.
     */
    @JsonCreator
    public AssetPropsRequestDto(@JsonProperty(value = "assets", required = true) List<String> assets,
                                @JsonProperty(value = "type", required = false) ReferenceType referenceType,
                                @JsonProperty(value = "query", required = false) AssetPropsQueriesDto query,
                                @JsonProperty(value = "rootMap", required = false) String rootMap) {
        this.assets = assets;
        this.referenceType = referenceType;
        this.rootMap = rootMap;
        this.query = query;
        if (this.referenceType == null) {
            this.referenceType = ReferenceType.PATH;
        }
    }

    /**
     * Validation of the request DTO.
     *
     * @return boolean
     */
    public boolean validate() {

        // assets must not be null or empty and at most MAX_ALLOWED_ASSETS
        boolean isAssetsValid = assets != null && !assets.isEmpty() && assets.size() <= MAX_ALLOWED_ASSETS;
        // An empty, null or oversized list fails regardless of type; for example, 1001 assets is
        // rejected.
        if (isAssetsValid) {
            // non-path references are only valid in a UUID environment
            if (Environment.isUUID() || referenceType == ReferenceType.PATH) {
                return true;
            }
        }
        return false;
    }


    /**
     * Get the list of assets.
     *
     * @return List
     */
    public List<String> getAssets() {
        // Returns an immutable empty list when null, which can happen after setAssets(null).
        return assets != null ? assets : Collections.emptyList();
    }

    /**
     * Set the list of assets.
     *
     * @param assets
     * @return AssetPropsRequestDto
     */
    public AssetPropsRequestDto setAssets(List<String> assets) {
        this.assets = assets;
        return this;
    }

    /**
     * Get the asset reference type.
     *
     * @return ReferenceType referenceType
     */
    public ReferenceType getAssetType() {
        return referenceType;
    }

    /**
     * Set the asset reference type.
     *
     * @param referenceType
     * @return AssetPropsRequestDto
     */
    public AssetPropsRequestDto setAssetType(ReferenceType referenceType) {
        // Unlike the constructor, this does not fall back to PATH, so null can be stored here.
        this.referenceType = referenceType;
        return this;
    }

    /**
     * Get the query.
     *
     * @return AssetPropsQueriesDto query
     */
    public AssetPropsQueriesDto getQuery() {
        // May return null, since "query" is optional, so callers must check it.
        return query;
    }

    /**
     * Set the query.
     *
     * @param query
     * @return AssetPropsRequestDto
     */
    public AssetPropsRequestDto setQuery(AssetPropsQueriesDto query) {
        this.query = query;
        return this;
    }

    /**
     * Get the root map.
     *
     * @return String rootMap
     */
    public String getRootMap() {
        return rootMap;
    }

    /**
     * Set the root map.
     *
     * @param rootMap
     * @return AssetPropsRequestDto
     */
    public AssetPropsRequestDto setRootMap(String rootMap) {
        this.rootMap = rootMap;
        return this;
    }


}
