/*
 * Wraps a DOM DocumentBuilder whose parsing mode is chosen by one of three setup methods:
 * setNonValidating, setValidating with a catalog resolver, or setValidatingWithCache with a
 * grammar pool. Each setup call replaces both the factory and the builder, so it must run before
 * parse, setEntityResolver or setErrorHandler, which all use the builder directly and fail while
 * it is still null.
 */
package com.adobe.fmdita.profiles;

import com.adobe.fmdita.common.XMLSecureParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.util.XMLCatalogResolver;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomParser {

    /**
     * Null until a setup method runs.
     */
    DocumentBuilder builder = null;
    DocumentBuilderFactory builderFactory = null;

    public DomParser() {
    }

    /**
     * Parses without validation or namespace handling and without loading external DTDs or their
     * grammars, so a document whose DTD cannot be reached still parses.
     */
    public void setNonValidating() throws ParserConfigurationException {
        builderFactory = XMLSecureParser.getSecureParser();

        String features = "http://apache.org/xml/features/";

        builderFactory.setNamespaceAware(false);
        builderFactory.setValidating(false);
        builderFactory.setSchema(null);

        builderFactory.setFeature("http://xml.org/sax/features/validation", false);
        builderFactory.setFeature(features + "validation/schema", false);
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builderFactory.setFeature(features + "validation/dynamic", false);

        builder = builderFactory.newDocumentBuilder();
    }

    /**
     * Turns on DTD and schema validation; the dynamic feature validates only documents that
     * declare a grammar. The resolver is set on the builder after it is created and handles entity
     * lookups during parsing.
     */
    public void setValidating(XMLCatalogResolver resolver) throws ParserConfigurationException {
        builderFactory = XMLSecureParser.getSecureParser();

        String features = "http://apache.org/xml/features/";

        builderFactory.setNamespaceAware(true);
        builderFactory.setValidating(true);

        builderFactory.setFeature("http://xml.org/sax/features/validation", true);
        builderFactory.setFeature(features + "validation/schema", true);
        builderFactory.setFeature(features + "validation/dynamic", true);
        builderFactory.setFeature("http://xml.org/sax/features/use-entity-resolver2", true);
        builder = builderFactory.newDocumentBuilder();
        builder.setEntityResolver(resolver);
    }

    public Document parse(InputStream stream) throws SAXException, IOException {
        return builder.parse(new InputSource(stream));
    }

    /*
     * Sets the validation to on, using a cached grammar pool
     */
    public void setValidatingWithCache(EntityResolver resolver) throws ParserConfigurationException {

        // The factory is created with the Xerces class loader as the thread's context loader so
        // the named implementation class is found; the previous loader is restored in finally even
        // when setup throws.
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(DocumentBuilderFactoryImpl.class.getClassLoader());
        try {
            builderFactory = DocumentBuilderFactory.newInstance("org.apache.xerces.jaxp.DocumentBuilderFactoryImpl",
                    DocumentBuilderFactoryImpl.class.getClassLoader());

            String features = "http://apache.org/xml/features/";

            builderFactory.setNamespaceAware(true);
            builderFactory.setValidating(true);

            // Unlike the other setup methods, this one builds the factory directly rather than
            // from the secure parser helper, and turns off external general entities itself.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/validation", true);
            builderFactory.setFeature(features + "validation/schema", true);
            builderFactory.setFeature(features + "validation/dynamic", true);
            // Nodes are built fully at parse time instead of on first access.
            builderFactory.setFeature(features + "dom/defer-node-expansion", false);
            builderFactory.setFeature("http://xml.org/sax/features/use-entity-resolver2", true);
            //Use a cacheable grammar pool
            builderFactory.setAttribute("http://apache.org/xml/properties/internal/grammar-pool", new XMLGrammarPoolImplUtils());

            // The grammar pool set above is a new instance on each call of this method.
            builder = builderFactory.newDocumentBuilder();
            builder.setEntityResolver(resolver);

        }

        finally {
            Thread.currentThread().setContextClassLoader(current);
        }
    }

    /**
     * Same as parse(InputStream), but the caller can supply a system id or encoding through the
     * InputSource.
     */
    public Document parse(InputSource source) throws SAXException, IOException {
        return builder.parse(source);
    }

    public void setEntityResolver(EntityResolver resolver) {

        builder.setEntityResolver(resolver);
    }

    /**
     * Validation problems found while parsing are passed to this handler.
     */
    public void setErrorHandler(ErrorHandler handler) {

        builder.setErrorHandler(handler);
    }

}
