package com.adobe.fmdita.xmleditor.assets.properties.dto;

import com.adobe.fmdita.common.ReferenceType;
import com.adobe.fmdita.xmleditor.assets.properties.enums.InferredPropertiesKeys;
import com.adobe.guides.core.exception.GuidesException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Carries a property lookup between stages. Setters return this for chaining; only assets has a
 * non-null default.
 */
public class AssetPropsDao {

    /**
     * LinkedHashMap keeps assets in the order they were added. setAssets replaces it with whatever
     * map is passed, so that order only holds for the default.
     */
    private Map<String, AssetInfoDao> assets = new LinkedHashMap<>();
    private List<String> propertiesQuery;
    private List<InferredPropertiesKeys> inferredProperties;
    private ReferenceType referenceType;
    private String rootMap;
    private Map<String, String> keySpace;

    /**
     * Get the Map of the searched assets.
     *
     * @return Map<String, AssetInfoDao>
     */
    public Map<String, AssetInfoDao> getAssets() {
        // Falls back to an empty map when setAssets(null) was called, so callers can iterate
        // without a null check.
        return assets != null ? assets : Collections.emptyMap();
    }

    /**
     * Sets the Map of assets to search.
     *
     * @param assets
     * @return AssetPropsDao
     */
    public AssetPropsDao setAssets(Map<String, AssetInfoDao> assets) {
        this.assets = assets;
        return this;
    }
    public String getRootMap() {
        return rootMap;
    }

    /**
     * Sets the root map.
     *
     * @param rootMap
     * @return AssetPropsDao
     */
    public AssetPropsDao setRootMap(String rootMap) {
        this.rootMap = rootMap;
        return this;
    }


    /**
     * Add a value to the Asset Map.
     *
     * @param asset
     * @param assetInfoDao
     */
    public void addToValuesMap(String asset, AssetInfoDao assetInfoDao) {
        // Writes straight to the field, so this throws NullPointerException after setAssets(null),
        // and fails if the map passed to setAssets is unmodifiable. A duplicate asset key replaces
        // the earlier entry.
        this.assets.put(asset, assetInfoDao);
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
     * @return AssetPropsDao
     */
    public AssetPropsDao setAssetType(ReferenceType referenceType) {
        this.referenceType = referenceType;
        return this;
    }
    /**
     * Set the asset reference type.
     *
     * @param assetType
     * @return AssetPropsDao
     */
    public AssetPropsDao setAssetType(String assetType) {
        // Converts a string to a ReferenceType and wraps only IllegalStateException from fromValue
        // in a GuidesException; any other exception passes through unchanged.
        try {
            this.referenceType = ReferenceType.fromValue(assetType);
            return this;
        } catch (IllegalStateException e) {
            throw new GuidesException("Failed to set asset reference type ", e);
        }
    }

    /**
     * Get the list of inferred properties.
     *
     * @return List<InferredPropertiesKeys> inferredProperties
     */
    public List<InferredPropertiesKeys> getInferredProperties() {
        return this.inferredProperties;
    }

    /**
     * Set a list of inferred properties.
     *
     * @param inferredProperties
     * @return AssetPropsDao
     */
    public AssetPropsDao setInferredProperties(List<InferredPropertiesKeys> inferredProperties) {
        this.inferredProperties = inferredProperties;
        return this;
    }

    /**
     * Get the list of query properties.
     *
     * @return List<String> queryProperties
     */
    public List<String> getPropertiesQuery() {
        return propertiesQuery;
    }

    /**
     * Sets a list of query properties.
     *
     * @param propertiesQuery
     * @return AssetPropsDao
     */
    public AssetPropsDao setPropertiesQuery(List<String> propertiesQuery) {
        this.propertiesQuery = propertiesQuery;
        return this;
    }

    /**
     * Gets keyspace
     *
     * @return Map<String, String>
     */
    public Map<String, String> getKeySpace() {
        return keySpace;
    }

    /**
     * Sets keyspace
     *
     * @param keySpace
     * @return AssetPropsDao
     */
    public AssetPropsDao setKeySpace(Map<String, String> keySpace) {
        this.keySpace = keySpace;
        return this;
    }
}
