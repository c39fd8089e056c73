package com.adobe.fmdita.common;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Document builder factories that resolve no external general entities and no XIncludes.
 * Document type declarations and their DTDs stay allowed, as DITA files need them.
 */
public final class XMLSecureParser {

    private XMLSecureParser() {
    }

    public static DocumentBuilderFactory getSecureParser() throws ParserConfigurationException {
        // A new factory per call, so a caller changing its settings affects no one else.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // An entity reference to a file or URL is not expanded. A factory that does not know this
        // feature throws ParserConfigurationException.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setXIncludeAware(false);
        return factory;
    }

    /**
     * As getSecureParser, also without validation or loading of external DTDs.
     */
    public static DocumentBuilderFactory getSecureParserNonValidating() throws ParserConfigurationException {
        DocumentBuilderFactory factory = getSecureParser();
        // With no external DTD read, default attribute values declared in the DTD do not appear in
        // the parsed document.
        factory.setValidating(false);
        // Implementation-specific feature. An unsupporting factory throws
        // ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory;
    }
}
