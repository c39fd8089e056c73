// Stand-in for a host API (the commercial XSLT processor edition: its transformer factory), written from this project's callers.
package com.saxonica.config;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

public class EnterpriseTransformerFactory extends TransformerFactoryImpl {

    public EnterpriseTransformerFactory() {
        super(new EnterpriseConfiguration());
    }

    public EnterpriseTransformerFactory(Configuration config) {
        super(config);
    }
}
