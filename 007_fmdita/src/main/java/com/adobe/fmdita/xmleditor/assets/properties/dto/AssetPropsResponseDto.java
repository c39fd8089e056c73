package com.adobe.fmdita.xmleditor.assets.properties.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * AssetProperties information for every asset.
 */
public class AssetPropsResponseDto {

    /**
     * The collections start non-null so the add methods work on a fresh instance. Each setter
     * replaces the instance, and the add methods then write into whatever was passed in.
     */
    private Map<String, Object> inferredData = new HashMap<>();
    private Map<String, Object> properties = new HashMap<>();
    private String path;
    private boolean found;
    private String guid;
    /**
     * HashSet ignores duplicates, so adding the same missing key twice keeps one entry. The order
     * of iteration is not defined.
     */
    private Set<String> missingProperties = new HashSet<>();

    /**
     * Add a key value pair to the inferred properties Map.
     *
     * @param key
     * @param value
     */
    public void addToInferredPropertiesMap(String key, Object value) {
        // Overwrites any existing value for the key. It throws NullPointerException if
        // setInferredData(null) was called.
        this.inferredData.put(key, value);
    }

    /**
     * Add a key value pair to the query properties Map.
     *
     * @param key
     * @param value
     */
    public void addToMap(String key, Object value) {
        // Overwrites on a duplicate key. It throws NullPointerException if setProperties(null) was
        // called.
        this.properties.put(key, value);
    }

    /**
     * Get the query properties Map.
     *
     * @return Map<String, Object> properties
     */
    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Set the query properties Map.
     *
     * @param properties
     * @return AssetPropsResponseDto
     */
    public AssetPropsResponseDto setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    /**
     * Get the inferred properties Map.
     *
     * @return Map<String, Object> inferredData
     */
    public Map<String, Object> getInferredData() {
        return inferredData;
    }

    /**
     * Set the inferred properties Map.
     *
     * @param inferredData
     * @return AssetPropsResponseDto
     */
    public AssetPropsResponseDto setInferredData(Map<String, Object> inferredData) {
        this.inferredData = inferredData;
        return this;
    }

    /**
     * Get the missing properties set.
     *
     * @return Set<String> missing properties
     */
    public Set<String> getMissingProperties() {
        return missingProperties;
    }

    /**
     * Add a property to the missing properties set.
     *
     * @param key
     */
    public void addToMissingProperties(String key) {
        // Throws NullPointerException if setMissingProperties(null) was called before.
        this.missingProperties.add(key);
    }

    /**
     * Set the missing properties set.
     *
     * @param missingProperties
     *
     * @return AssetPropsResponseDto
     */
    public AssetPropsResponseDto setMissingProperties(Set<String> missingProperties) {
        this.missingProperties = missingProperties;
        return this;
    }

    /**
     * Get the asset's path.
     *
     * @return String path
     */
    public String getPath() {
        return path;
    }

    /**
     * Set the asset's path.
     *
     * @param path
     * @return AssetPropsResponseDto
     */
    public AssetPropsResponseDto setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Get a flag indicating if the asset was found.
     *
     * @return boolean found
     */
    public boolean isFound() {
        return found;
    }

    /**
     * Set a flag indicating if the asset was found.
     *
     * @param found
     * @return AssetPropsResponseDto
     */
    public AssetPropsResponseDto setFound(boolean found) {
        this.found = found;
        return this;
    }

    /**
     * Get the asset GUID.
     *
     * @return String guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Set the asset GUID.
     *
     * @param guid
     * @return AssetPropsResponseDto
     */
    public AssetPropsResponseDto setGuid(String guid) {
        this.guid = guid;
        return this;
    }

}
