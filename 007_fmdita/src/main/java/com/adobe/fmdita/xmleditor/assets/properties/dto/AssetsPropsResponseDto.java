package com.adobe.fmdita.xmleditor.assets.properties.dto;

import com.adobe.fmdita.common.Environment;
import com.fasterxml.jackson.annotation.JsonAnyGetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dto to handle response properties.
 */
public class AssetsPropsResponseDto {

    /**
     * Keyed by the asset string as the request gave it. LinkedHashMap keeps that insertion order
     * in the response.
     */
    private Map<String, AssetPropsResponseDto> values = new LinkedHashMap<>();

    /**
     * Get all assets properties.
     *
     * @return Map<String, AssetPropsResponseDto>
     */
    @JsonAnyGetter
    public Map<String, AssetPropsResponseDto> getValue() {
        return values;
    }

    /**
     * Set all assets properties.
     *
     * @param value
     * @return AssetsPropsResponseDto
     */
    public AssetsPropsResponseDto setValue(Map<String, AssetPropsResponseDto> value) {
        this.values = value;
        return this;
    }

    /**
     * Add the path for a specific asset.
     *
     * @param asset
     * @param path
     * @return AssetsPropsResponseDto
     */
    public AssetsPropsResponseDto addPathProperty(String asset, String path) {
        // Every add method creates the asset's entry on first use, so the calls can come in any
        // order.
        this.values.computeIfAbsent(asset, k -> new AssetPropsResponseDto()).setPath(path);
        return this;
    }

    /**
     * Add the guid for a specific asset.
     *
     * @param asset
     * @param guid
     * @return AssetsPropsResponseDto
     */
    public AssetsPropsResponseDto addGuidProperty(String asset, String guid) {
        // Outside a UUID environment the guid is always stored as null, whatever value is passed
        // in.
        if (!Environment.isUUID()) {
            guid = null;
        }
        this.values.computeIfAbsent(asset, k -> new AssetPropsResponseDto()).setGuid(guid);
        return this;
    }

    /**
     * Add the found flag for a specific asset.
     *
     * @param asset
     * @param found
     * @return AssetsPropsResponseDto
     */
    public AssetsPropsResponseDto addFoundProperty(String asset, Boolean found) {
        // Unboxing happens here, so passing a null Boolean throws NullPointerException.
        this.values.computeIfAbsent(asset, k -> new AssetPropsResponseDto()).setFound(found);
        return this;
    }

    /**
     * Add a query based property for a specific asset.
     *
     * @param asset
     * @param key
     * @param value
     * @return AssetsPropsResponseDto
     */
    public AssetsPropsResponseDto addToValuesMap(String asset, String key, Object value) {
        this.values.computeIfAbsent(asset, k -> new AssetPropsResponseDto()).addToMap(key, value);
        return this;
    }

    /**
     * Add an inferred property for a specific asset.
     *
     * @param asset
     * @param key
     * @param value
     * @return AssetsPropsResponseDto
     */
    public AssetsPropsResponseDto addToInferredPropMap(String asset, String key, Object value) {
        this.values.computeIfAbsent(asset, k -> new AssetPropsResponseDto()).addToInferredPropertiesMap(key, value);
        return this;
    }

    /**
     * Add a missing property for a specific asset.
     *
     * @param asset
     * @param key
     * @return AssetsPropsResponseDto
     */
    public AssetsPropsResponseDto addToMissingProperties(String asset, String key) {
        this.values.computeIfAbsent(asset, k -> new AssetPropsResponseDto()).addToMissingProperties(key);
        return this;
    }

}
