package com.adobe.fmdita.ims.dto;

import com.adobe.fmdita.ims.service.ImsOauthServiceAccountHeadersImpl;
import com.google.gson.annotations.SerializedName;

/** A token request to the sign-in service, sent as a form (grant_type, client_id, ...). */
public class IMSRequestDto {
	@SerializedName("grant_type")
	private final String grantType;
	@SerializedName("client_id")
	private final String clientId;
	@SerializedName("client_secret")
	private final String clientSecret;
	/**
	 * Only one of code and refresh_token is set per request. Gson omits null fields by default.
	 */
	@SerializedName("code")
	private String code;
	@SerializedName("refresh_token")
	private String refreshToken;
	@SerializedName("scope")
	private String scope;

	/**
	 * For the service account: "authorization_code" sends the configured code,
	 * "refresh_token" sends the given refresh token.
	 */
	public IMSRequestDto(String grantType, String refreshToken, ImsOauthServiceAccountHeadersImpl context) {
		this.grantType = grantType;
		this.clientId = context.getIMS_CLIENT_ID();
		this.clientSecret = context.getIMS_CLIENT_SECRET();
		// Any other grant type sends the configured code.
		if ("refresh_token".equals(grantType)) {
			this.refreshToken = refreshToken;
		} else {
			this.code = context.getIMS_AUTH_CODE();
		}
	}

	/** Client credentials with a scope. */
	public IMSRequestDto(String grantType, String clientId, String clientSecret, String scope) {
		this.grantType = grantType;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		// code and refresh_token stay null, so only the scope is sent besides the credentials.
		this.scope = scope;
	}
}
