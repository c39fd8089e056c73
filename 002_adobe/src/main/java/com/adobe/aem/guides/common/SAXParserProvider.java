package com.adobe.aem.guides.common;

import javax.xml.parsers.SAXParserFactory;

/**
 * Hands out SAX parser factories: the platform's own unless a class is named, so the bundle's
 * context class loader does not pick the parser. DTD loading stays on (DITA takes default attributes from it).
 */
public class SAXParserProvider {

    /**
     * Ignores the JAXP system property and service lookup, always giving the built-in parser.
     */
    public static SAXParserFactory newInstance() {
        return SAXParserFactory.newDefaultInstance();
    }

    public static SAXParserFactory newInstance(String factoryClassName, ClassLoader classLoader) {
        return SAXParserFactory.newInstance(factoryClassName, classLoader);
    }
}
