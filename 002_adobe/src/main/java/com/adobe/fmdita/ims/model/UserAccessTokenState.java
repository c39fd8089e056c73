package com.adobe.fmdita.ims.model;

import com.adobe.fmdita.ims.service.ImsOauthUserAccountHeadersImpl;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is User Access token state.
 * Different from Service Token.
 * Its initial state will be from refresh State.
 */

public class UserAccessTokenState implements ImsState {

    /**
     * Unlike the service flow, it keeps its refresh state and calls it directly, without setting
     * the context state itself.
     */
    private static final Logger log = LoggerFactory.getLogger(UserAccessTokenState.class);
    long expiresIn;
    long initialTime;
    String accessToken;
    ImsOauthUserAccountHeadersImpl context;
    UserRefreshState refreshState;

    public UserAccessTokenState(String accessToken, long initialTime, long expiresIn, UserRefreshState refreshState,ImsOauthUserAccountHeadersImpl context) {
        this.accessToken = accessToken;
        this.context = context;
        this.initialTime = initialTime;
        this.expiresIn = expiresIn;
        this.refreshState = refreshState;
    }
    @Override
    public String getAccessToken() throws  IOException{
        long currentTime = System.currentTimeMillis();
        //refresh once half of the lifetime has passed, giving some margin before the token expires elsewhere
        if((currentTime - initialTime) < (expiresIn * 500L)) {
            return accessToken;
        }
        log.info("Fetching new access token due to token expiration");
        // The refresh state installs a new UserAccessTokenState on the context as a side effect.
        return refreshState.getAccessToken();
    }
}
