// The host stand-in's own services: what the host gives the bundle and no served package can run outside it.
package host;

final class HostServices {

    private HostServices() {
    }

    /** Registers the host's services before the bundle's components start. */
    static void register(Host host) {
    }
}
