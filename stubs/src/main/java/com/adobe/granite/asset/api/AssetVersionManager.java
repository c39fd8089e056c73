// Stand-in for a host API (asset API: versions of assets), written from this project's callers.
package com.adobe.granite.asset.api;

import java.util.Iterator;

public interface AssetVersionManager {

    /** The versions of the asset at the given path, oldest first. */
    Iterator<? extends AssetVersion> listVersions(String assetPath);
}
