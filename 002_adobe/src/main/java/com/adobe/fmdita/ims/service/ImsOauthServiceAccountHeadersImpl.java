/*
 * Builds HTTP auth headers for calls made as an IMS OAuth service account, with settings taken
 * from an ImsOauthServiceAccountConfiguration. activate copies the settings into fields and
 * installs a ServiceAuthorizationState, which is given this instance. getHeaders asks the current
 * ImsState for an access token and wraps it with the client id and org id. getImsResponseDTO posts
 * a form-encoded request to the IMS token endpoint and parses the JSON reply.
 */
package com.adobe.fmdita.ims.service;

import com.adobe.fmdita.common.HttpUtil;
import com.adobe.fmdita.ims.AuthHeaders;
import com.adobe.fmdita.ims.ImsOauthServiceAccountConfiguration;
import com.adobe.fmdita.ims.dto.IMSRequestDto;
import com.adobe.fmdita.ims.dto.IMSResponseDto;
import com.adobe.fmdita.ims.model.ImsState;
import com.adobe.fmdita.ims.model.ServiceAuthorizationState;
import com.adobe.fmdita.service.AiUtils;
import com.adobe.guides.core.exception.ImsException;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.HashMap;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Modified;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImsOauthServiceAccountHeadersImpl implements AuthHeaders {
    private static final Logger log = LoggerFactory.getLogger(ImsOauthServiceAccountHeadersImpl.class);
    /**
     * Current token state; getAccessToken and getHeaders delegate to it, and it is replaced only
     * through setNextState.
     */
    ImsState imsState;
    HttpUtil httpUtil = new HttpUtil();
    AiUtils smartSuggestUtils = new AiUtils();
    private String IMS_CLIENT_SECRET;
    private String IMS_CLIENT_ID;
    private String IMS_AUTH_CODE;
    private String ORG_ID;
    private String IMS_AUTHORIZATION_SERVER;

    /**
     * Runs on activation and again on every configuration change, so each change rebuilds the
     * fields and starts from a new ServiceAuthorizationState.
     */
    @Activate
    @Modified
    public void activate(ImsOauthServiceAccountConfiguration config) {
        // Any exception is logged and not rethrown, so fields set before the failing call keep
        // their new values.
        try {
            IMS_CLIENT_SECRET = config.client_secret();
            IMS_CLIENT_ID = config.client_id();
            IMS_AUTH_CODE = config.auth_code();
            // An ims_url of X gives the token endpoint X/ims/token/v3, which getImsResponseDTO
            // posts to.
            IMS_AUTHORIZATION_SERVER = config.ims_url() + "/ims/token/v3";
            ORG_ID = config.org_id();
            // Set last so the new state is created only after every field above holds the new
            // configuration.
            setNextState(new ServiceAuthorizationState(this));
        } catch (Exception e) {
            log.error("Error in activating smart suggestion service config: ", e);
        }
    }

    /**
     * Requires activate to have installed a state, because the token comes from imsState.
     */
    @Override
    public HashMap<String, String> getHeaders() throws ImsException {

        HashMap<String, String> headers = new HashMap<String, String>();

        try {
            String access_token = getAccessToken();
            String AuthKey = "Bearer " + access_token;
            headers.put("x-api-key", IMS_CLIENT_ID);
            headers.put("x-gw-ims-org-id", ORG_ID);
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", AuthKey);
        } catch (IOException e) {
            // The IOException's message is appended to the text of the ImsException.
            throw new ImsException("Unable to get access token. Please check your IMS configuration" + e.getMessage());
        }
        return headers;
    }

    //Oauth Setter
    public void setNextState(ImsState nextState) {
        // Lets the current state be swapped, for example by an object holding this instance.
        this.imsState = nextState;
    }

    //Oauth Getters
    public String getAccessToken() throws IOException {
        return this.imsState.getAccessToken();
    }


    /**
     * The DTO is serialized to JSON and then turned into a URL-encoded body, matching the form
     * Content-Type, and the JSON reply is mapped to IMSResponseDto.
     */
    public IMSResponseDto getImsResponseDTO(IMSRequestDto imsLoginDTO) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", MediaType.FORM_DATA.toString());
        String imsLoginRequest = smartSuggestUtils.objToJsonStr(imsLoginDTO);
        String encodedImsLoginRequest = smartSuggestUtils.objectToUrlEncodedString(imsLoginRequest);
        String responseStr = httpUtil.post(IMS_AUTHORIZATION_SERVER, encodedImsLoginRequest, headers);
        return smartSuggestUtils.jsonStrToObj(responseStr,IMSResponseDto.class);
    }

    public String getIMS_CLIENT_SECRET() {
        return IMS_CLIENT_SECRET;
    }

    public void setIMS_CLIENT_SECRET(String IMS_CLIENT_SECRET) {
        this.IMS_CLIENT_SECRET = IMS_CLIENT_SECRET;
    }

    public String getIMS_CLIENT_ID() {
        return IMS_CLIENT_ID;
    }

    public void setIMS_CLIENT_ID(String IMS_CLIENT_ID) {
        this.IMS_CLIENT_ID = IMS_CLIENT_ID;
    }

    public String getIMS_AUTH_CODE() {
        return IMS_AUTH_CODE;
    }

    public void setIMS_AUTH_CODE(String IMS_AUTH_CODE) {
        this.IMS_AUTH_CODE = IMS_AUTH_CODE;
    }

    public String getORG_ID() {
        return ORG_ID;
    }

    public void setORG_ID(String ORG_ID) {
        this.ORG_ID = ORG_ID;
    }

    public String getIMS_AUTHORIZATION_SERVER() {
        return IMS_AUTHORIZATION_SERVER;
    }

    /**
     * Changing this redirects later getImsResponseDTO posts, since the endpoint is read on each
     * call.
     */
    public void setIMS_AUTHORIZATION_SERVER(String IMS_AUTHORIZATION_SERVER) {
        this.IMS_AUTHORIZATION_SERVER = IMS_AUTHORIZATION_SERVER;
    }

}
