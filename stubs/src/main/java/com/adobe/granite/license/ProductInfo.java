// Stand-in for a host API (licence API: product name and version), written from this project's callers.
package com.adobe.granite.license;

import org.osgi.framework.Version;

public class ProductInfo {

    private final Version version;

    public ProductInfo(Version version) {
        this.version = version;
    }

    public Version getVersion() {
        return version;
    }
}
