// The host stand-in's HTTP client builder factory: a plain HttpClientBuilder each time.
package host;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.osgi.services.HttpClientBuilderFactory;

class HostHttpClients implements HttpClientBuilderFactory {

    @Override
    public HttpClientBuilder newBuilder() {
        // No OSGi proxy configuration is applied, unlike the OSGi factory.
        return HttpClientBuilder.create();
    }
}
