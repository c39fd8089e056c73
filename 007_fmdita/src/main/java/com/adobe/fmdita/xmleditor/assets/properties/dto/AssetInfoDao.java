package com.adobe.fmdita.xmleditor.assets.properties.dto;

/**
 * Per-asset lookup record. Setters return this so calls can be chained; no field has a default
 * beyond the Java defaults (null strings, found false).
 */
public class AssetInfoDao {

    private String uuid;
    private String path;
    /**
     * Stays false unless setFound(true) is called, so a record built without it reads as not
     * found.
     */
    private boolean found;

    /**
     * Get the UUID of this asset.
     *
     * @return String uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sets UUID for this asset.
     *
     * @param uuid
     * @return AssetInfoDao
     */
    public AssetInfoDao setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * Get the path of this asset.
     *
     * @return String path
     */
    public String getPath() {
        return path;
    }

    /**
     * Set path for this asset.
     *
     * @param path
     * @return AssetInfoDao
     */
    public AssetInfoDao setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Check whether this asset is found.
     *
     * @return boolean found
     */
    public boolean isFound() {
        return found;
    }

    /**
     * Set found flag for this asset.
     *
     * @param found
     * @return AssetInfoDao
     */
    public AssetInfoDao setFound(boolean found) {
        this.found = found;
        return this;
    }

}
