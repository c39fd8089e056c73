/*
 * Gets a user-account token with a client_credentials grant built from the stored client id,
 * secret and scope. It then installs a UserAccessTokenState in the context. Unlike the service
 * flow, no refresh token is involved, because each renewal repeats the same credential grant.
 */
package com.adobe.fmdita.ims.model;

import com.adobe.fmdita.ims.dto.IMSRequestDto;
import com.adobe.fmdita.ims.dto.IMSResponseDto;
import com.adobe.fmdita.ims.service.ImsOauthUserAccountHeadersImpl;

import java.io.IOException;

/**
 * This is the refresh State for user access token.
 */
public class UserRefreshState implements  ImsState {

    /**
     * These credentials are fixed for the life of the object and sent again on every renewal.
     */
    private final String clientId;
    private final String clientSecret;
    private final String scope;
    ImsOauthUserAccountHeadersImpl context;
    public UserRefreshState(String clientId, String clientSecret, String scope, ImsOauthUserAccountHeadersImpl context) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.context = context;
    }

    @Override
    public String getAccessToken() throws  IOException {
        String grantType = "client_credentials";
        IMSRequestDto imsLoginDTO = new IMSRequestDto(grantType, clientId,clientSecret,scope);
        IMSResponseDto imsResponseDTO = context.getImsResponseDTO(imsLoginDTO);
        // Passing this lets the new access state call straight back into this object once half the
        // lifetime has passed, reusing the same credentials.
        UserAccessTokenState accessTokeState = new UserAccessTokenState(imsResponseDTO.getAccessToken(), System.currentTimeMillis(), imsResponseDTO.getExpiresIn(), this, context);
        context.setNextState(accessTokeState);
        return imsResponseDTO.getAccessToken();
    }
}
