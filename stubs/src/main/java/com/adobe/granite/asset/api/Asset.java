// Stand-in for a host API (asset API: an asset resource), written from this project's callers.
package com.adobe.granite.asset.api;

public interface Asset {

    String getPath();
}
