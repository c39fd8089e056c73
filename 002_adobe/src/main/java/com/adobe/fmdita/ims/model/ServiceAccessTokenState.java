package com.adobe.fmdita.ims.model;

import com.adobe.fmdita.ims.service.ImsOauthServiceAccountHeadersImpl;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the Service Access Token State.
 * The state checks if the token has expired, if yes, it will go to refresh state which will in turn update
 * this state and return the refreshed access token. If not expired, it will return the same access token.
 */
public class ServiceAccessTokenState implements ImsState {
    private static final Logger log = LoggerFactory.getLogger(ServiceAccessTokenState.class);
    /**
     * expiresIn is in seconds. initialTime is epoch milliseconds.
     */
    long expiresIn;
    long initialTime;
    String accessToken;
    String refreshToken;
    ImsOauthServiceAccountHeadersImpl context;

    public ServiceAccessTokenState(String accessToken, String refreshToken, long initialTime, long expiresIn, ImsOauthServiceAccountHeadersImpl context) {
        this.accessToken = accessToken;
        this.context = context;
        this.initialTime = initialTime;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }

    @Override
    public String getAccessToken() throws IOException{
        long currentTime = System.currentTimeMillis();
        //refresh once half of the lifetime has passed, giving some margin before the token expires elsewhere
        if((currentTime - initialTime) < (expiresIn * 500L)) {
            return accessToken;
        }
        log.info("Fetching new access token due to token expiration");
        // The state is switched before delegating, so context.getAccessToken runs the refresh
        // state, which installs a new token state.
        context.setNextState(new ServiceRefreshState(refreshToken, context));
        return context.getAccessToken();
    }
}
