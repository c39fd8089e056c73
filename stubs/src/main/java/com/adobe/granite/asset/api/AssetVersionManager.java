// Stand-in for a host API (asset API: versions of assets), written from this project's callers.
package com.adobe.granite.asset.api;

public interface AssetVersionManager {
}
