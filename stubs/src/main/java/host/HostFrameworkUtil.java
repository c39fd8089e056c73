// The host stand-in's answer to FrameworkUtil.getBundle(class): the code looks up services through the bundle of a
// class, and classes here are not loaded by a bundle, so every class is given the host's mock bundle.
package host;

import java.util.Optional;

import org.osgi.framework.Bundle;
import org.osgi.framework.connect.FrameworkUtilHelper;

public class HostFrameworkUtil implements FrameworkUtilHelper {

    private static volatile Host host;

    static void use(Host running) {
        host = running;
    }

    @Override
    public Optional<Bundle> getBundle(Class<?> classFromBundle) {
        Host running = host;
        return running == null ? Optional.empty() : Optional.ofNullable(running.bundleContext().getBundle());
    }
}
