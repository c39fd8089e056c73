/*
 * Builds HTTP auth headers for calls made as an IMS OAuth user, with client settings read from an
 * injected ImsConfigurator. activate creates the helper objects, copies the client id, secret,
 * comma-joined scopes and token URL, and installs a UserRefreshState. getHeaders gets an access
 * token from the current state and adds the client id, IMS URL and whisk auth header.
 * getImsResponseDTO posts form-encoded requests to the token endpoint.
 */
package com.adobe.fmdita.ims.service;

import com.adobe.aem.guides.eventing.ImsConfigurator;
import com.adobe.fmdita.common.HttpUtil;
import com.adobe.fmdita.ims.AuthHeaders;
import com.adobe.fmdita.ims.dto.IMSRequestDto;
import com.adobe.fmdita.ims.dto.IMSResponseDto;
import com.adobe.fmdita.ims.model.ImsState;
import com.adobe.fmdita.ims.model.UserRefreshState;
import com.adobe.fmdita.service.AiUtils;
import com.adobe.guides.core.exception.ImsException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.MediaType;

import java.io.IOException;
import java.util.HashMap;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an AuthHeaders service and activated right away, not on first lookup.
 */
@Component(service = AuthHeaders.class, immediate = true)
public class ImsOauthUserAccountHeadersImpl implements AuthHeaders {
    private static final Logger log = LoggerFactory.getLogger(ImsOauthUserAccountHeadersImpl.class);
    /**
     * Set by the component runtime before activate, which reads all client settings from it.
     */
    @Reference
    private ImsConfigurator imsConfigurator;
    private ImsState imsState;
    private HttpUtil httpUtil;
    private AiUtils smartSuggestUtils;
    private String imsClientSecret;
    private String imsClientId;
    private String imsScope;
    private String imsAuthorizationServer;
    /**
     * Sent unchanged in the X-Require-Whisk-Auth header on every getHeaders call.
     */
    private final static String WHISK_AUTH = "<WHISK_AUTH_TOKEN>";

    /**
     * The helpers are created here, so a stub passed to setHttpUtil before activation or a
     * configuration change is replaced.
     */
    @Activate
    @Modified
    public void activate() {
        try {
            smartSuggestUtils = new AiUtils();
            httpUtil = new HttpUtil();
            imsClientSecret = imsConfigurator.getClientSecret();
            imsClientId = imsConfigurator.getApiKey();
            // Scopes ["openid", "AdobeID"] become "openid,AdobeID".
            imsScope = String.join(",", imsConfigurator.getScopes());
            imsAuthorizationServer = imsConfigurator.getImsUrl() + "/ims/token/v3";
            // The refresh state gets the client id, secret, scope string and this instance.
            setNextState(new UserRefreshState(imsClientId, imsClientSecret, imsScope,this));
        } catch (Exception e) {
            log.warn("Error in activating smart suggestion user config: ", e);
        }
    }

    public void setNextState(ImsState nextState) {
        this.imsState = nextState;
    }

    @Override
    public HashMap<String, String> getHeaders() throws ImsException {
        HashMap<String, String> headers = new HashMap<>();
        try {
            // Fails if activate never installed a state.
            String accessToken = this.imsState.getAccessToken();
            String authorization = "Bearer " + accessToken;
            headers.put("Content-Type", "application/json");
            headers.put("Authorization", authorization);
            headers.put("X-IMS-ClientId", imsClientId);
            headers.put("X-Require-Whisk-Auth", WHISK_AUTH);
            // Read from the configurator on each call, not from the cached token URL.
            headers.put("X-IMS-Url", imsConfigurator.getImsUrl());
            return headers;
        } catch (IOException e) {
            // Token errors become an ImsException carrying the IOException's message.
            throw new ImsException("Unable to get access token. Please check your IMS configuration" + e.getMessage());
        }
    }

    /**
     * Same JSON-then-URL-encoded form post as the service-account variant, sent to the URL built
     * in activate.
     */
    public IMSResponseDto getImsResponseDTO(IMSRequestDto imsLoginDTO) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", MediaType.FORM_DATA.toString());
        String imsLoginRequest = smartSuggestUtils.objToJsonStr(imsLoginDTO);
        String encodedImsLoginRequest = smartSuggestUtils.objectToUrlEncodedString(imsLoginRequest);
        String responseStr = httpUtil.post(imsAuthorizationServer, encodedImsLoginRequest, headers);
        return smartSuggestUtils.jsonStrToObj(responseStr, IMSResponseDto.class);
    }

    /**
     * Returns this so tests can chain calls after swapping in their own HttpUtil.
     */
    @VisibleForTesting
    ImsOauthUserAccountHeadersImpl setHttpUtil(HttpUtil httpUtil) {
        this.httpUtil = httpUtil;
        return this;
    }
}
