/*
 * Checks ServiceNow credentials by sending a Basic-authenticated GET to the instance's
 * /api/now/table/incident endpoint, treating only HTTP 200 as success. When the request has a
 * profile id but no password, the stored password and instance URI are first loaded through
 * PublishProfileService. The user name always comes from the request. One HTTP client, built on
 * activation, serves every call.
 */
package com.adobe.guides.service;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.guides.dto.PublishProfileDto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ServicenowAuthService.class)
public class ServicenowAuthService {

    private static final Logger log = LoggerFactory.getLogger(ServicenowAuthService.class);

    @Reference
    private PublishProfileService publishProfileService;

    private HttpClient client;

    @Activate
    public void setup() {
        client = HttpClientBuilder.create().build();
    }

    public Boolean loginToServiceNow(Session session, PublishProfileDto publishProfileDto) throws IOException, JSONException, RepositoryException, CryptoException {
        // This handles the use case where only profileID is defined - the system's stored
        // credentials are then used to verify the service now credentials against the stored instance
        String instanceUri = publishProfileDto.getURI();
        // The stored password is written into the caller's DTO. If no stored profile matches, the
        // lookup returns null and the next line throws NullPointerException.
        if ((publishProfileDto.getProfileId() != null) && (publishProfileDto.getPassword() == null)) {
            PublishProfileDto publishProfileUnProtectedDto = publishProfileService.getPublishProfileByProfileId(session, publishProfileDto.getProfileId(), publishProfileDto.getType());
            publishProfileDto.setPassword(publishProfileUnProtectedDto.getPassword());
            instanceUri = publishProfileUnProtectedDto.getURI();
        }
        // Perform auth check against the ServiceNow instance
        HttpGet get = new HttpGet(instanceUri + "/api/now/table/incident");
        // Example: user "a" with password "b" gives "a:b", which is sent as "Basic YTpi".
        String authStr = publishProfileDto.getUserName() + ":" + publishProfileDto.getPassword();
        get.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(authStr.getBytes(StandardCharsets.UTF_8)));
        HttpResponse httpResponse = client.execute(get);
        // Any other status, such as 401 or 403, returns false; connection failures throw
        // IOException instead.
        boolean response = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        // Closing the content stream releases the connection back to the client.
        httpResponse.getEntity().getContent().close();
        return response;
    }
}
