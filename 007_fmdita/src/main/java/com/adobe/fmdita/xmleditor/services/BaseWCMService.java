/*
 * Sends a WCM command to the server as an internal request through the injected request provider
 * and returns the raw response body. It logs the parameters before the call and the body, decoded
 * as UTF-8, after it. The bind and unbind methods set and clear the provider, and
 * executeWCMCommand needs a bound provider to build its request.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.service.request.InternalServerRequestProvider;
import com.adobe.fmdita.xmleditor.services.impl.WCMCommandService;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.sling.api.resource.ResourceResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class BaseWCMService {

	@Reference
	private InternalServerRequestProvider internalServerRequestProvider;

	private static final Logger LOG = LoggerFactory.getLogger(WCMCommandService.class);

	/**
	 * Builds one request from the caller's resolver, path, parameters and method, uses the JVM
	 * default charset and declares 200 as the acceptable response. A RequestException from the
	 * request chain reaches the caller unchanged.
	 */
	public byte[] executeWCMCommand(Map wcmParam, String requestMethod, ResourceResolver resourceResolver,
			String path) throws InternalServerRequestProvider.RequestException {
		LOG.info("Calling WCM api {}", wcmParam);
		byte[] responseBody = internalServerRequestProvider.create().withResourceResolver(resourceResolver).withPath(path)
				.withParam(wcmParam).withMethod(requestMethod).withCharacterEncoding(Charset.defaultCharset().name())
				.withAcceptableResponse(200).call();
		LOG.info("WCM api successful with content {}", new String(responseBody, StandardCharsets.UTF_8));

		return responseBody;
	}

	protected void bindInternalServerRequestProvider(InternalServerRequestProvider internalServerRequestProvider) {
		this.internalServerRequestProvider = internalServerRequestProvider;
	}

	/**
	 * Clears the field only when the provider being unbound is the one currently held, so
	 * unbinding an older provider leaves a newer binding in place.
	 */
	protected void unbindInternalServerRequestProvider(InternalServerRequestProvider internalServerRequestProvider) {
		if (this.internalServerRequestProvider == internalServerRequestProvider) {
			this.internalServerRequestProvider = null;
		}
	}
}
