// Host stand-in: the bundle context that the host gives the bundle's components. It lists the host's bundle, as a
// framework lists the bundles it runs (osgi-mock's own context, whose class is not public outside this package, lists none).
package org.apache.sling.testing.mock.osgi;

import org.osgi.framework.Bundle;

public class HostBundleContext extends MockBundleContext {

    @Override
    public Bundle[] getBundles() {
        return new Bundle[] {getBundle()};
    }
}
