/*
 * Jackson-bound view of one credential entry. JsonProperty maps the keys integration_type,
 * oauth_server_to_server and jwt onto their fields, while id binds by its own name. There are no
 * setters, and any field whose key is absent stays null.
 */
package com.adobe.fmdita.ims.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Credential {

    private String id;
    @JsonProperty("integration_type")
    private String integrationType;
    @JsonProperty("oauth_server_to_server")
    private OAuth oauth;
    @JsonProperty("jwt")
    private Jwt jwt;

    public String getId() {
        return id;
    }

    public String getIntegrationType() {
        return integrationType;
    }

    public OAuth getOauth() {
        return oauth;
    }

    public Jwt getJwt() {
        return jwt;
    }
}
