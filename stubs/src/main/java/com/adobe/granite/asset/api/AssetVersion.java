// Stand-in for a host API (asset API: one version of an asset), written from this project's callers.
package com.adobe.granite.asset.api;

public interface AssetVersion extends org.apache.sling.api.resource.Resource {
}
