package com.adobe.fmdita.ims.dto;

import com.google.gson.annotations.SerializedName;

/** The token answer of the sign-in service; expires_in in seconds. */
public class IMSResponseDto {
	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("refresh_token")
	private String refreshToken;
	@SerializedName("expires_in")
	private long expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}
}
