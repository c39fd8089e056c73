/*
 * First step of the service-account token flow. It sends an authorization_code grant through the
 * context's getImsResponseDTO. It then installs a ServiceAccessTokenState built from the response
 * by calling setNextState. The access state later hands off to ServiceRefreshState, which uses the
 * refresh token returned here.
 */
package com.adobe.fmdita.ims.model;

import com.adobe.fmdita.ims.dto.IMSRequestDto;
import com.adobe.fmdita.ims.dto.IMSResponseDto;
import com.adobe.fmdita.ims.service.ImsOauthServiceAccountHeadersImpl;

import java.io.IOException;

public class ServiceAuthorizationState implements ImsState{
    ImsOauthServiceAccountHeadersImpl context;
    public ServiceAuthorizationState(ImsOauthServiceAccountHeadersImpl context) {
        this.context = context;
    }
    @Override
    public String getAccessToken() throws IOException {
        String grantType = "authorization_code";
        // No refresh token exists yet, so null is passed and the request is built from the grant
        // type and the context.
        IMSRequestDto imsLoginDTO = new IMSRequestDto(grantType, null, context);
        IMSResponseDto imsResponseDTO = context.getImsResponseDTO(imsLoginDTO);
        // The start time is taken after the response arrives, so the half-lifetime window in
        // ServiceAccessTokenState counts from receipt, not from the request.
        ServiceAccessTokenState serviceAccessTokenState = new ServiceAccessTokenState(imsResponseDTO.getAccessToken(),
                                                                                                imsResponseDTO.getRefreshToken(),
                                                                                                System.currentTimeMillis(),
                                                                   imsResponseDTO.getExpiresIn(),
                                                                                                context);
        // This replaces the context's state with the new token state. The method then returns the
        // fresh token itself instead of reading it back through that state.
        context.setNextState(serviceAccessTokenState);
        return imsResponseDTO.getAccessToken();
    }
}
