// Stand-in for a host API (the commercial XSLT processor edition: its configuration), written from this project's callers.
package com.saxonica.config;

import net.sf.saxon.Configuration;

public class EnterpriseConfiguration extends Configuration {

    public EnterpriseConfiguration() {
        super();
    }

    /** No licence is present here: the check always answers "not found". */
    public boolean isLicenseFound() {
        return false;
    }
}
