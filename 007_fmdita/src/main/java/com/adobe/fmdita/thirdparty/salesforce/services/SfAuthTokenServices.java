/*
 * Exchanges a Salesforce OAuth authorization code for a token response by POSTing a form to the
 * instance's token endpoint built from SfAuthTokenData. The HTTP client comes from an OSGi
 * HttpClientBuilderFactory injected through the bind and unbind methods, and a new client is built
 * on every call. The response body is returned as raw text for the caller to parse.
 */
package com.adobe.fmdita.thirdparty.salesforce.services;

import com.adobe.fmdita.thirdparty.salesforce.dto.SfAuthTokenData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(SfAuthTokenServices.class)
@Properties({@Property(name = "service.description", value = "Service to authenticate Salesforce user using AEM Guides"),
        @Property(name = "service.vendor", value = "Adobe")})
public class SfAuthTokenServices {

    private static final Logger LOG = LoggerFactory.getLogger(SfAuthTokenServices.class);

    @Reference
    private HttpClientBuilderFactory httpFactory;

    // Returns the response body whatever the HTTP status, so an error payload from Salesforce
    // comes back as a normal string and must be detected by the caller.
    public String fetchSalesforceResources(SfAuthTokenData data) throws IOException {
        HttpClient client = this.httpFactory.newBuilder().build();
        // The endpoint is appended directly, so an address ending in '/' would produce
        // "//services"; SfAuthTokenData.removeEndingSlash strips one such slash.
        HttpPost post = new HttpPost(data.getAddress() + "/services/oauth2/token");
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("code", data.getCode()));
        nameValuePairs.add(new BasicNameValuePair("client_id", data.getClientId()));
        nameValuePairs.add(new BasicNameValuePair("client_secret", data.getClientSecret()));
        nameValuePairs.add(new BasicNameValuePair("redirect_uri", data.getRedirectUri()));
        nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));

        // Sends the pairs as an application/x-www-form-urlencoded body, which the token endpoint
        // expects for the authorization_code grant.
        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse httpResponse = client.execute(post);
        // Decodes the body as UTF-8 whatever charset the response declares.
        BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
        StringBuilder result = new StringBuilder();
        String line = "";
        // readLine drops line terminators, so a multi-line body is joined into one line.
        while ((line = rd.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    // Called by the component runtime to inject the factory referenced above.
    protected void bindHttpFactory(HttpClientBuilderFactory httpFactory) {
        this.httpFactory = httpFactory;
    }

    // Clears the field only if the departing factory is the one held, so a replacement bound
    // before the old one is unbound is kept.
    protected void unbindHttpFactory(HttpClientBuilderFactory factory) {
        if (this.httpFactory == factory) {
            this.httpFactory = null;
        }
    }
}
