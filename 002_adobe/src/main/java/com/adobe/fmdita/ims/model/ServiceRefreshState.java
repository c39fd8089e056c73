/*
 * Renews a service-account token. It sends a refresh_token grant that carries the stored refresh
 * token, wraps the response in a new ServiceAccessTokenState, and installs that state in the
 * context. ServiceAccessTokenState creates this state once half the token lifetime has passed and
 * then calls the context's getAccessToken.
 */
package com.adobe.fmdita.ims.model;

import com.adobe.fmdita.ims.dto.IMSRequestDto;
import com.adobe.fmdita.ims.dto.IMSResponseDto;
import com.adobe.fmdita.ims.service.ImsOauthServiceAccountHeadersImpl;

import java.io.IOException;

/**
 * This is service refresh state which updates the access token State with new access Token with updated initial time.
 */
public class ServiceRefreshState implements ImsState {
    ImsOauthServiceAccountHeadersImpl context;
    String refreshToken;
    public ServiceRefreshState(String refreshToken, ImsOauthServiceAccountHeadersImpl context) {
        this.context = context;
        this.refreshToken = refreshToken;
    }
    @Override
    public String getAccessToken() throws IOException {
        String grantType = "refresh_token";
        IMSRequestDto imsLoginDTO = new IMSRequestDto(grantType, refreshToken, context);
        IMSResponseDto imsResponseDTO = context.getImsResponseDTO(imsLoginDTO);
        // The new state keeps the refresh token from this response, so if the token changes, the
        // next renewal uses the new one. For example, with expiresIn 86400 the new state returns
        // its cached token for 86400 × 500 = 43,200,000 ms, which is 12 hours.
        ServiceAccessTokenState accessTokeState = new ServiceAccessTokenState(imsResponseDTO.getAccessToken(),
                                                        imsResponseDTO.getRefreshToken(),
                                                        System.currentTimeMillis(),imsResponseDTO.getExpiresIn(),
                                                        context);
        // This must happen before returning so the context holds the renewed token state, not this
        // one-shot refresh state.
        context.setNextState(accessTokeState);
        return imsResponseDTO.getAccessToken();
    }
}
