/*
 * Holds whether a collection is empty together with a list of asset paths. The set and add methods
 * return this, so calls can be chained.
 */
package com.adobe.fmdita.xmleditor.services.dto;

import java.util.ArrayList;
import java.util.List;

public class SmartCollectionAssetsDto {

    boolean isCollectionEmpty;
    List<String> allAssetPaths;

    public SmartCollectionAssetsDto(boolean isCollectionEmpty, List<String> allAssetPaths) {
        this.isCollectionEmpty = isCollectionEmpty;
        this.allAssetPaths = allAssetPaths;
    }

    public boolean isCollectionEmpty() {
        return isCollectionEmpty;
    }

    /**
     * Returns a new ArrayList, so changes the caller makes to it do not reach the stored list; a
     * null stored list makes this constructor call throw.
     */
    public List<String> getAllAssetPaths() {
        return new ArrayList<String>(allAssetPaths);
    }

    public SmartCollectionAssetsDto setCollectionEmpty(boolean collectionEmpty) {
        isCollectionEmpty = collectionEmpty;
        return this;
    }

    /**
     * Adds to the very list passed to the constructor, so that list must be mutable; an immutable
     * list such as Collections.emptyList would throw here.
     */
    public SmartCollectionAssetsDto addAssetPath(String assetPath) {
        this.allAssetPaths.add(assetPath);
        return this;
    }
}
