/*
 * Stores, lists, updates and deletes GitHub and ServiceNow publish profiles in the JCR under
 * /var/dxml/publishprofiles/<type>/<profile id>. Each profile node holds the whole profile as a
 * UTF-8 JSON binary in "config", plus plain id, user and timestamp properties. Saving assigns a
 * random UUID, creates the type folder on demand and writes an encrypted copy of the DTO. Reads
 * parse that JSON and decrypt it, and listings then strip protected fields. Updates merge the
 * request with the stored record so that protected values left out of the request survive.
 * Fetching a GitHub profile for publishing can refresh its OAuth token over HTTP and write the new
 * token back through the update path.
 */
package com.adobe.guides.service;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.constants.DxmlConstants;
import com.adobe.granite.crypto.CryptoException;
import com.adobe.guides.dto.PublishProfileDto;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.tika.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
Service Helper to CRUD Publish Profiles
 */
@Component(service = PublishProfileService.class)
public class PublishProfileService {

    /**
     * HTTP client shared by every token-refresh call; it stays null until setup runs, so the
     * component must be activated before makeGithubOAuthTokenRefreshPostCall is used.
     */
    private HttpClient client;

    /**
     * Injected helper used when writing config and when looking up a profile by id; the listing
     * and update paths call JsonUtils.getInstance() instead.
     */
    @Reference
    private JsonUtils jsonUtils;

    private static final Logger log = LoggerFactory.getLogger(PublishProfileService.class);

    @Activate
    public void setup() {
        client = HttpClientBuilder.create().build();
    }

    /*
    Returns "/var/dxml/publishprofiles/<type>" for the profile type,
    adding the folders if they don't exist
     */
    private String getProfileConfigPath(Session session, String type) throws RepositoryException {
        // Only the publishprofiles folder and the type folder are created here; /var/dxml itself
        // must already exist, or getNode throws PathNotFoundException.
        String publishProfileConfigPath = "/var/dxml/publishprofiles";
        if (!session.nodeExists(publishProfileConfigPath)){
            Node parent = session.getNode("/var/dxml");
            parent.addNode("publishprofiles", "sling:OrderedFolder");
            session.save();
        }
        // Example: type "github" yields /var/dxml/publishprofiles/github, which the caller then
        // uses as the parent for the new profile node.
        String profileConfigPath = publishProfileConfigPath + "/" + type;
        if (!session.nodeExists(profileConfigPath)){
            Node parent = session.getNode(publishProfileConfigPath);
            parent.addNode(type, "nt:unstructured");
            session.save();
        }
        return profileConfigPath;
    }

    /**
     * Visits the types in DxmlConstants.PUBLISH_PROFILE_TYPES in array order and returns an empty
     * list when no type folder exists. The nodeExists check is needed because
     * getAllPublishProfilesByType calls getNode, which would throw for a type that has never been
     * saved.
     */
    public List<PublishProfileDto> getAllPublishProfiles(Session session) throws RepositoryException, IOException {
        List<PublishProfileDto> publishProfileList = new ArrayList<>();
        String[] publishProfileTypes = DxmlConstants.PUBLISH_PROFILE_TYPES;
        for (String publishProfileType : publishProfileTypes) {
            if (session.nodeExists("/var/dxml/publishprofiles/" + publishProfileType)) {
                List<PublishProfileDto> publishProfilesbyType = getAllPublishProfilesByType(session, publishProfileType);
                publishProfileList.addAll(publishProfilesbyType);
            }
        }
        return publishProfileList;
    }

    /**
     * The type folder must exist. Each child node is decoded from UTF-8, parsed, decrypted and
     * stripped, and the results are returned in the node iterator's order.
     */
    public List<PublishProfileDto> getAllPublishProfilesByType(Session session, String type) throws RepositoryException, IOException {
        List<PublishProfileDto> publishProfileListByType = new ArrayList<>();
        Node parent = session.getNode("/var/dxml/publishprofiles/" + type);
        NodeIterator iter = parent.getNodes();
        while (iter.hasNext()) {
            Node publishProfileNode = iter.nextNode();
            // A child without a "config" property makes getProperty throw PathNotFoundException,
            // which fails the whole listing.
            InputStream is = publishProfileNode.getProperty("config").getBinary().getStream();
            String publishProfile = new String(IOUtils.toByteArray(is), StandardCharsets.UTF_8);
            PublishProfileDto configDetails = JsonUtils.getInstance().getObjectFromJsonString(publishProfile, PublishProfileDto.class);
            try {
                PublishProfileDto decryptedPublishProfileDTO = this.getNewEmptyPublishProfileDTO().instantiateDecryptedPublishProfile(configDetails);
                PublishProfileDto strippedDecryptedPublishProfileDTO = stripProtectedFields(decryptedPublishProfileDTO);
                publishProfileListByType.add(strippedDecryptedPublishProfileDTO);
            } catch (CryptoException e) {
                // A single profile that fails to decrypt aborts the entire listing, and the
                // CryptoException is not attached to the new exception.
                throw new RepositoryException("Failed to retrieve profiles");
            }
        }
        return publishProfileListByType;
    }

    // Only returns the non-secret data
    private PublishProfileDto stripProtectedFields(PublishProfileDto decryptedPublishProfileDTO) {
        // Any type other than "github" or "servicenow" is returned unchanged, in its decrypted
        // form.
        switch (decryptedPublishProfileDTO.getType()) {
            case "github":
                return this.getNewEmptyPublishProfileDTO().instantiateGithubPublishProfile(decryptedPublishProfileDTO, null, null, null);
            case "servicenow":
                return this.getNewEmptyPublishProfileDTO().instantiateServicenowPublishProfile(decryptedPublishProfileDTO, null);
            default:
                return decryptedPublishProfileDTO;
        }
    }

    /**
     * The new UUID is written onto the caller's DTO before the type is checked, so even a rejected
     * type leaves the DTO carrying an id. The returned id is both the node name and the "id"
     * property.
     */
    public String savePublishProfile(Session session, PublishProfileDto publishProfileDto) throws RepositoryException, CryptoException {
        String configPath = "";
        String profileNodeUUIDHash = UUID.randomUUID().toString();
        publishProfileDto.setProfileId(profileNodeUUIDHash);
        switch (publishProfileDto.getType()) {
            case "github":
                configPath = getProfileConfigPath(session, "github");
                createAndSavePublishProfileNode(session, configPath, publishProfileDto);
                break;
            case "servicenow":
                configPath = getProfileConfigPath(session, "servicenow");
                createAndSavePublishProfileNode(session, configPath, publishProfileDto);
                break;
            // Unknown types throw before any folder or node is created.
            default:
                throw new RepositoryException("Invalid Publish Profile Type");
        }
        return profileNodeUUIDHash;
    }

    // Creates a new empty publish profile DTO
    public PublishProfileDto getNewEmptyPublishProfileDTO() {
        // Every instantiate… call in this class is made on a fresh instance returned from here.
        return new PublishProfileDto();
    }

    /**
     * The node is created and saved first because setConfigDetails looks it up by path. A second
     * save in setConfigDetails then commits the properties.
     */
    public void createAndSavePublishProfileNode(Session session, String configPath, PublishProfileDto publishProfileDto) throws RepositoryException, CryptoException {
        // add the profile node
        Node parent = session.getNode(configPath);
        // The profile id doubles as the node name, which is how setConfigDetails reaches the node
        // at configPath + "/" + id.
        parent.addNode(publishProfileDto.getProfileId(), "nt:unstructured");
        session.save();
        /*
        Set Config Details
         */
        PublishProfileDto publishProfileProtectedDto = this.getNewEmptyPublishProfileDTO().instantiateEncryptedPublishProfile(publishProfileDto);
        // Only this encrypted copy is serialised into the repository, not the caller's DTO.
        setConfigDetails(session, configPath, publishProfileDto.getProfileId(), publishProfileProtectedDto);
    }

    /**
     * The DTO is serialised as JSON into the binary "config" property. Id, userName and
     * profileName are mirrored as plain properties, and the same user name fills both userName and
     * lastModifiedBy. A single save at the end commits all six properties.
     */
    public void setConfigDetails(Session session, String profileTypeConfigPath, String profileNodeUUIDHash, PublishProfileDto publishProfileDto) throws RepositoryException {
        String profileConfigPath = profileTypeConfigPath + "/" + profileNodeUUIDHash;
        String encryptedConfigDetails = this.jsonUtils.getJson(publishProfileDto);
        ValueFactory factory = session.getValueFactory();
        InputStream is = new ByteArrayInputStream(encryptedConfigDetails.getBytes(StandardCharsets.UTF_8));
        Binary binary = factory.createBinary(is);
        Node node = session.getNode(profileConfigPath);
        node.setProperty("config", binary);
        node.setProperty("id", profileNodeUUIDHash);
        node.setProperty("userName", publishProfileDto.getUserName());
        node.setProperty("profileName", publishProfileDto.getProfileName());
        // Stored as the ISO-8601 text from Instant.toString, not as a JCR Date value.
        node.setProperty("lastModified", String.valueOf(Instant.now()));
        node.setProperty("lastModifiedBy", publishProfileDto.getUserName());
        session.save();
    }

    /**
     * The DTO's type selects the folder, and the node is found by scanning its "id" properties. If
     * no id matches, the method returns without writing anything. profileName is not rewritten
     * here, so a changed name in the request is not stored.
     */
    public void updatePublishProfileDetails(Session session, PublishProfileDto publishProfileDto) throws RepositoryException, CryptoException, IOException {
        Node parent = session.getNode("/var/dxml/publishprofiles/" + publishProfileDto.getType());
        PublishProfileDto configDetails;
        NodeIterator iter = parent.getNodes();
        while (iter.hasNext()) {
            Node publishProfileNode = iter.nextNode();
            if (publishProfileNode.getProperty("id").getString().equals(publishProfileDto.getProfileId())) {
                InputStream is = publishProfileNode.getProperty("config").getBinary().getStream();
                String publishProfile = new String(IOUtils.toByteArray(is), StandardCharsets.UTF_8);
                // The stored config is parsed but not decrypted, so any value copied from it is
                // already in its stored, protected form.
                configDetails = JsonUtils.getInstance().getObjectFromJsonString(publishProfile, PublishProfileDto.class);

                PublishProfileDto publishProfileProtectedDto = this.getNewEmptyPublishProfileDTO().instantiateEncryptedPublishProfile(publishProfileDto);
                // Protected fields left null in the request take their stored values. Example: a
                // GitHub request with clientId "x" and a null clientSecret stores the encrypted
                // "x" together with the previously stored secret.
                copyProtectedDataFromDBProfile(publishProfileProtectedDto, publishProfileDto, configDetails);

                String encryptedConfigDetails = this.jsonUtils.getJson(publishProfileProtectedDto);
                ValueFactory factory = session.getValueFactory();
                is = new ByteArrayInputStream(encryptedConfigDetails.getBytes(StandardCharsets.UTF_8));
                Binary binary = factory.createBinary(is);
                publishProfileNode.setProperty("config", binary);
                publishProfileNode.setProperty("userName", publishProfileDto.getUserName());
                publishProfileNode.setProperty("lastModified", String.valueOf(Instant.now()));
                publishProfileNode.setProperty("lastModifiedBy", publishProfileDto.getUserName());
                session.save();
                // Only the first node with a matching id is updated.
                break;
            }
        }
    }

    //refill stripped protected data from the stored publish profile
    private void copyProtectedDataFromDBProfile(PublishProfileDto publishProfileReqProtectedDto, PublishProfileDto publishProfileReqBody, PublishProfileDto publishProfileFromDB) throws RepositoryException {
        // Nulls are tested on the request body rather than the encrypted copy because a null there
        // means the field was not sent. An unknown type throws here, before the node is touched.
        switch (publishProfileReqProtectedDto.getType()) {
            case "github":
                if (publishProfileReqBody.getClientId() == null) {
                    publishProfileReqProtectedDto.setClientId(publishProfileFromDB.getClientId());
                }
                if (publishProfileReqBody.getClientSecret() == null) {
                    publishProfileReqProtectedDto.setClientSecret(publishProfileFromDB.getClientSecret());
                }
                if (publishProfileReqBody.getOauthToken() == null) {
                    publishProfileReqProtectedDto.setOauthToken(publishProfileFromDB.getOauthToken());
                }
                break;
            case "servicenow":
                if (publishProfileReqBody.getPassword() == null) {
                    publishProfileReqProtectedDto.setPassword(publishProfileFromDB.getPassword());
                }
                break;
            default:
                throw new RepositoryException("Invalid Publish Profile Type");
        }
    }

    /**
     * Scans the type folder's children by their "id" property; an unknown id leaves the repository
     * unchanged. The folder must exist, or getNode throws.
     */
    public void deletePublishProfile(Session session, String profileId, String profileType) throws RepositoryException, IOException {
        Node parent = session.getNode("/var/dxml/publishprofiles/" + profileType);
        NodeIterator iter = parent.getNodes();
        while (iter.hasNext()) {
            Node publishProfileNode = iter.nextNode();
            if (publishProfileNode.getProperty("id").getString().equals(profileId)) {
                publishProfileNode.remove();
                // Saving right after remove commits the deletion.
                session.save();
                break;
            }
        }
    }

    /**
     * Returns the decrypted GitHub profile, or throws when the id is not found. If the token is
     * expiring, the refreshed token is persisted through updatePublishProfileDetails before
     * returning, so the caller gets the new token. Because the decrypted profile carries its own
     * protected values, the merge step copies a stored value only for a field that is null.
     */
    public PublishProfileDto getGithubProfileByIdForPublishing(Session session, String profileId) throws RepositoryException, IOException {
        try {
            PublishProfileDto decryptedProfile = getPublishProfileByProfileId(session, profileId, "github");
            if (decryptedProfile == null) {
                throw new RepositoryException("Publish profile not found");
            }
            if (decryptedProfile.checkIfGithubTokenExpiring()) {
                decryptedProfile = refreshGithubToken(decryptedProfile);
                updatePublishProfileDetails(session, decryptedProfile);
            }
            return decryptedProfile;
        } catch (JSONException e) {
            // A JSONException from parsing the refresh response surfaces as an unchecked
            // exception.
            throw new RuntimeException(e);
        } catch (CryptoException e) {
            throw new RepositoryException("Failed to retrieve protected profile data");
        }
    }

    @VisibleForTesting
    PublishProfileDto refreshGithubToken(PublishProfileDto decryptedProfile) throws IOException, JSONException, RepositoryException {
        String clientId = decryptedProfile.getClientId();
        String client_secret = decryptedProfile.getClientSecret();
        // The token is stored as "<access>-||-<refresh>"; "aaa-||-bbb" splits into ["aaa","bbb"],
        // so "bbb" is sent. Pattern.quote keeps the pipes literal instead of regex alternation. A
        // token without the separator makes index 1 throw ArrayIndexOutOfBoundsException.
        String refresh_token = decryptedProfile.getOauthToken().split(Pattern.quote("-||-"))[1];
        String grant_type = "refresh_token";
        JSONObject json = makeGithubOAuthTokenRefreshPostCall(clientId, client_secret, refresh_token, grant_type);

        // An "error" key in the response body throws, leaving the profile unchanged.
        if (json.has("error")) {
            throw new RepositoryException("Failed to refresh token");
        }
        // The new creation time is the local clock in epoch milliseconds, written as a decimal
        // string.
        String newGenerationTime = String.valueOf(System.currentTimeMillis());
        String newAccessToken = (String) json.get("access_token");
        String newRefreshToken = (String) json.get("refresh_token");
        String compoundedToken = newAccessToken + "-||-" + newRefreshToken;
        // The passed-in profile is modified in place and the same object is returned.
        decryptedProfile.setOauthToken(compoundedToken);
        decryptedProfile.setTokenCreationTime(newGenerationTime);
        return decryptedProfile;
    }

    @VisibleForTesting
    JSONObject makeGithubOAuthTokenRefreshPostCall(String clientId, String client_secret, String refresh_token, String grant_type) throws IOException, JSONException, RepositoryException {
        // grant_type is not checked. Missing credentials fail here, before any network call.
        if (clientId == null || client_secret == null || refresh_token == null) {
            throw new RepositoryException("Invalid or missing request parameters");
        }

        String apiUrl = "https://github.com/login/oauth/access_token";

        // Create the request URL with query parameters
        apiUrl = apiUrl + "?client_id=" + clientId + "&client_secret=" + client_secret + "&grant_type=" + grant_type + "&refresh_token=" + refresh_token;
        // All parameters travel in the query string, so the request body carries nothing the
        // endpoint reads.
        HttpPost postReq = new HttpPost(apiUrl);

        //Header Accept
        postReq.addHeader(new BasicHeader("Accept", "application/json"));

        //placeholder json body sent with the request
        String dirJson = "{\"key\":\"value\"}";
        StringEntity entity = new StringEntity(dirJson);
        postReq.setEntity(entity);

        // Every status code is handled the same way; a body that is not JSON makes the JSONObject
        // constructor throw JSONException.
        HttpResponse httpResponse = client.execute(postReq);
        String result = EntityUtils.toString(httpResponse.getEntity());
        JSONObject json = new JSONObject(result);
        // Consuming the entity ensures its stream is fully read and closed, which lets the client
        // reuse the connection.
        EntityUtils.consume(httpResponse.getEntity());
        return json;
    }

    /**
     * Returns the profile in decrypted form without stripping, unlike the listing methods, or null
     * when no id matches. StringUtils.equals is null-safe, so a null profileId matches no node and
     * yields null.
     */
    public PublishProfileDto getPublishProfileByProfileId(Session session, String profileId, String publishProfileType) throws RepositoryException, IOException, CryptoException {

        String publishProfileConfigPath = "/var/dxml/publishprofiles/" + publishProfileType;
        Node parent = session.getNode(publishProfileConfigPath);
        NodeIterator iter = parent.getNodes();
        while (iter.hasNext()) {
            Node publishProfileNode = iter.nextNode();
            if (StringUtils.equals(publishProfileNode.getProperty("id").getString(), profileId)) {
                InputStream inputStream = publishProfileNode.getProperty("config").getBinary().getStream();
                // Decodes as UTF-8, the same encoding setConfigDetails writes.
                String publishProfile = IOUtils.toString(inputStream, "UTF-8");
                PublishProfileDto configDetails = jsonUtils.getObjectFromJsonString(publishProfile, PublishProfileDto.class);
                return this.getNewEmptyPublishProfileDTO().instantiateDecryptedPublishProfile(configDetails);
            }
        }
        return null;
    }
}
