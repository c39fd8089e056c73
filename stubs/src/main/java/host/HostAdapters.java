// The host stand-in's adapter manager for every thread: sling-mock keeps it per thread, so resources adapted on the
// HTTP, job and workflow threads found none of the host's adapters (templates, pages, assets); the host's own
// adapter manager service is made the one SlingAdaptable uses.
package host;

import org.apache.sling.api.adapter.AdapterManager;
import org.apache.sling.api.adapter.SlingAdaptable;

final class HostAdapters {

    private HostAdapters() {
    }

    static void useEverywhere(Host host) {
        AdapterManager manager = host.getService(AdapterManager.class);
        if (manager != null) {
            SlingAdaptable.setAdapterManager(manager);
        }
    }
}
