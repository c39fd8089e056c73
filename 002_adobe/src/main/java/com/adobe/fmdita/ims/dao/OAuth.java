/*
 * Jackson target for the oauth_server_to_server block of a credential. It holds a list of client
 * secrets and a set of scopes, so repeated scope values collapse into a single entry. The scopes
 * field binds by its own name, and the other fields bind through their JsonProperty keys.
 */
package com.adobe.fmdita.ims.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

public class OAuth {


        @JsonProperty("client_secrets")
        private List<String> clientSecrets;
        @JsonProperty("technical_account_id")
        private String technicalAccountId;
        private Set<String> scopes;

    @JsonProperty("client_id")
    private String clientId;

    public OAuth() {
    }

    public String getClientId() {
        return clientId;
    }

    public List<String> getClientSecrets() {
        return clientSecrets;
    }

    public String getTechnicalAccountId() {
        return technicalAccountId;
    }

    public Set<String> getScopes() {
        return this.scopes;
    }
}
