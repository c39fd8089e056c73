/*
 * Read-only Jackson target for the jwt block of a credential. It maps the keys client_id,
 * client_secret, technical_account_id and meta_scopes onto fields. With no setters, values arrive
 * only through field binding, and any key missing from the JSON leaves its field null.
 */
package com.adobe.fmdita.ims.dao;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Jwt {

        @JsonProperty("client_id")
        private String clientId;

        @JsonProperty("client_secret")
        private String clientSecret;

        @JsonProperty("technical_account_id")
        private String technicalAccountId;

        @JsonProperty("meta_scopes")
        private List<String> metaScopes;

        public String getClientId() {
                return clientId;
        }

        public String getClientSecret() {
                return clientSecret;
        }

        public String getTechnicalAccountId() {
                return technicalAccountId;
        }

        public List<String> getMetaScopes() {
                return metaScopes;
        }
}
