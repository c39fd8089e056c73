// Stand-in for a host API (asset API: one version of an asset), written from this project's callers.
package com.adobe.granite.asset.api;

public interface AssetVersion {

    /** The version name, e.g. "1.0". */
    String getName();

    String[] getLabels();
}
