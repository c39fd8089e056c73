/*
 * OSGi metatype definition of five string settings for an IMS service account: client id, client
 * secret, authorization code, organization id and endpoint. Each setting defaults to an empty
 * string, so a consumer gets "" rather than null when a value is unset. The secret and the code
 * use the PASSWORD type, so configuration consoles mask their input.
 */
package com.adobe.fmdita.ims;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "IMS Service Account configuration")
public @interface ImsOauthServiceAccountConfiguration {

	@AttributeDefinition(name = "Client ID", description = "Client ID", type = AttributeType.STRING)
    String client_id() default "";

    @AttributeDefinition(name = "Client Secret", description = "Client Secret", type = AttributeType.PASSWORD)
    String client_secret() default "";
    
    @AttributeDefinition(name = "Authorization Code", description = "Authorization Code", type = AttributeType.PASSWORD)
    String auth_code() default "";
    
    @AttributeDefinition(name = "Organization ID", description = "Organization ID", type = AttributeType.STRING)
    String org_id() default "";

    @AttributeDefinition(name = "IMS Endpoint", description = "IMS Endpoint", type = AttributeType.STRING)
    String ims_url() default "";
}
