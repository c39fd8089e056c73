/*
 * Builds transformer factories from the platform default rather than through the system property
 * or service lookup.
 */
package com.adobe.aem.guides.common;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the platform's transformer factory with secure processing on (callers serialize DOM trees).
 */
public class TransformerProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TransformerProvider.class);

    public static TransformerFactory newInstance() {
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        try {
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (Exception e) {
            // The failure is only logged, so the caller still gets a factory, without secure
            // processing, rather than an exception.
            LOG.warn("Secure processing not supported by {}", factory.getClass().getName(), e);
        }
        return factory;
    }
}
