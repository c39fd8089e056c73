// Starts the host stand-in with the bundle loaded and serves HTTP on 127.0.0.1, port from -Dhost.port (default 4502).
package host;

public final class HostMain {

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("host.port", "4502"));
        Host host = Host.start();
        HttpFrontEnd http = new HttpFrontEnd(host, port);
        host.failures().forEach((name, why) -> System.out.println("not started: " + name + ": " + why));
        System.out.println("Host stand-in: " + host.started() + " components started, " + host.failures().size()
                + " not; listening on http://127.0.0.1:" + http.port() + "/");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            http.close();
            host.close();
        }));
        Thread.currentThread().join();
    }
}
