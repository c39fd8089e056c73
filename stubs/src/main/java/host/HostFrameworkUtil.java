// The host's answer to the OSGi framework's FrameworkUtil.getBundle(Class): the bundle's classes belong to the
// host's one bundle, so code that looks services up through its own bundle finds the host's registry.
package host;

import java.util.Optional;
import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public final class HostFrameworkUtil implements FrameworkUtilHelper {

    private static volatile Bundle bundle;

    /** Answers with the bundle of the running host from now on. */
    static void use(Host host) {
        bundle = host.bundleContext().getBundle();
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        return Optional.ofNullable(bundle);
    }
}
