/*
 * Mock Sling request whose getLocale and getLocales both report only the JVM default locale, so
 * servlets handling an internal request always see that one locale.
 */
package com.adobe.aem.guides.service.request;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;

public class MockSlingRequestWrapper extends MockSlingHttpServletRequest {

    public MockSlingRequestWrapper(final ResourceResolver resourceResolver) {
        super(resourceResolver);
    }

    @Override
    public Enumeration<Locale> getLocales() {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }
}
