/*
 * Carries the inputs of a Salesforce OAuth authorization-code token exchange: instance address,
 * client credentials, returned code and redirect URI. Callers should check paramsInvalid before
 * use, since removeEndingSlash needs a non-empty address.
 */
package com.adobe.fmdita.thirdparty.salesforce.dto;

import org.apache.commons.lang.StringUtils;

public class SfAuthTokenData {
    private String address;
    private String clientId;
    private String clientSecret;
    private String code;
    private String redirectUri;

    public SfAuthTokenData(String address, String clientId, String clientSecret, String code, String redirectUri) {
        this.address = address;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.code = code;
        this.redirectUri = redirectUri;
    }

    public void removeEndingSlash() {
        address = address.charAt(address.length() - 1) == '/' ? address.substring(0, address.length() - 1) : address;
    }

    /**
     * True if any of the five fields is null or "".
     */
    public boolean paramsInvalid() {
        return StringUtils.isEmpty(address) || StringUtils.isEmpty(clientId) || StringUtils.isEmpty(clientSecret) ||
                StringUtils.isEmpty(code) || StringUtils.isEmpty(redirectUri);
    }

    public String getAddress() {
        return this.address;
    }

    public String getRedirectUri() {
        return this.redirectUri;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getClientSecret() {
        return this.clientSecret;
    }

    public String getCode() {
        return this.code;
    }

}
