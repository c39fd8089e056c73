/*
 * Exposes IMS client credentials, scopes and endpoint from OSGi configuration to other components
 * through getters. The component starts immediately, and one method serves both activation and
 * later configuration edits, so the getters reflect the latest saved values.
 */
package com.adobe.aem.guides.eventing;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.Designate;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

/**
 * IMS client settings from OSGi configuration, for the components that sign in as a user.
 * Unset values are empty, not null.
 */
@Component(service = ImsConfigurator.class, immediate = true)
@Designate(ocd = ImsConfigurator.Config.class)
public class ImsConfigurator {

    @ObjectClassDefinition(name = "IMS configuration")
    public @interface Config {
        /**
         * Under the Declarative Services naming rule a single underscore in a method name becomes
         * a dot, so this value is stored under the key api.key, and likewise client.secret and
         * ims.url below.
         */
        @AttributeDefinition(name = "API key", description = "Client ID", type = AttributeType.STRING)
        String api_key() default "";

        @AttributeDefinition(name = "Client Secret", description = "Client Secret", type = AttributeType.PASSWORD)
        String client_secret() default "";

        @AttributeDefinition(name = "Scopes", description = "Scopes", type = AttributeType.STRING)
        String[] scopes() default {};

        @AttributeDefinition(name = "IMS Endpoint", description = "IMS Endpoint", type = AttributeType.STRING)
        String ims_url() default "";
    }

    /**
     * These defaults match the configuration defaults, so the getters return empty values rather
     * than null even before activate runs.
     */
    private String apiKey = "";
    private String clientSecret = "";
    private String[] scopes = new String[0];
    private String imsUrl = "";

    /**
     * As the modified callback too, it takes a configuration change by overwriting these fields in
     * place without deactivating the component.
     */
    @Activate
    @Modified
    protected void activate(Config config) {
        apiKey = config.api_key();
        clientSecret = config.client_secret();
        scopes = config.scopes();
        imsUrl = config.ims_url();
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String[] getScopes() {
        return scopes;
    }

    public String getImsUrl() {
        return imsUrl;
    }
}
