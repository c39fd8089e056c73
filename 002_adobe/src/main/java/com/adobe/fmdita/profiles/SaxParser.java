/*
 * Wraps a SAX XMLReader that is set up either for schema validation with a catalog entity resolver
 * or for plain namespace-aware parsing. Call setValidating or setNonValidation first: they create
 * the factory, parser and reader. Every other method delegates to the reader, which stays null
 * until then. A later setup call replaces all three objects, which drops any handlers or
 * properties set on the earlier reader.
 */
package com.adobe.fmdita.profiles;

import com.adobe.aem.guides.common.SAXParserProvider;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.apache.xerces.util.XMLCatalogResolver;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class SaxParser {

	SAXParserFactory factory = null;
    SAXParser parser = null;
    XMLReader reader = null;
    
    public SaxParser() {
    	
    }

    public void setValidating(XMLCatalogResolver resolver)
    			throws ParserConfigurationException, SAXException {
    	
    	// Use the Xerces parser factory; this requires the Xerces parser
    	// to be available.
    	
    	final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    	// The context class loader is switched to the one that loaded the Xerces factory while the
    	// factory is created. It is restored in finally, so the calling thread gets its own loader
    	// back even if creation throws.
    	Thread.currentThread().setContextClassLoader(SAXParserFactoryImpl.class.getClassLoader());
    	try {
	        factory = SAXParserProvider.newInstance(
	        		"org.apache.xerces.jaxp.SAXParserFactoryImpl",
	        		SAXParserFactoryImpl.class.getClassLoader());
    	} finally {
    		Thread.currentThread().setContextClassLoader(contextClassLoader);
    	}
        factory.setNamespaceAware(true);
        factory.setValidating(true);
		// In this mode the factory is told not to load external general entities.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

        parser = factory.newSAXParser();
        reader = parser.getXMLReader();
        
        String features = "http://apache.org/xml/features/";

        reader.setFeature("http://xml.org/sax/features/validation", true);
        // With dynamic validation, Xerces validates a document only when it declares a grammar.
        reader.setFeature(features + "validation/schema", true);
        reader.setFeature(features + "validation/dynamic",true);
        // Lets the reader call the EntityResolver2 methods of the catalog resolver, which
        // XMLCatalogResolver implements.
        reader.setFeature("http://xml.org/sax/features/use-entity-resolver2", true);

        XMLGrammarPoolImplUtils grammar = new XMLGrammarPoolImplUtils();
        // A new pool object is created on each setValidating call and attached only to this
        // reader.
        reader.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammar);
        reader.setEntityResolver(resolver);
    }
     
    public void setNonValidation() throws ParserConfigurationException, SAXException {

    	// Uses the provider's default factory without the class-loader switch, and sets no entity
    	// resolver.
    	factory = SAXParserProvider.newInstance();
        factory.setNamespaceAware(true);

        parser = factory.newSAXParser();
        reader = parser.getXMLReader();

        String features = "http://apache.org/xml/features/";
        reader.setFeature("http://xml.org/sax/features/validation", false);
        reader.setFeature(features + "validation/schema", false);

    }

    public void parse(InputStream stream) throws SAXException, IOException {
         // The stream is wrapped without a system ID; use the InputSource overload to supply one.
         reader.parse(new InputSource(stream));
    }

    public void setProperty(String property ,Object obj) throws SAXNotRecognizedException, SAXNotSupportedException {
        reader.setProperty(property, obj);
    }

    public void parse(InputSource source) throws SAXException, IOException {
        reader.parse(source);
    }

	/**
	 * Handlers go only on the current reader, so set them after the setup call and again after any
	 * later one.
	 */
	public void setErrorHandler(ErrorHandler errorHanlder) {
		reader.setErrorHandler(errorHanlder);
	}

	public void setContentHandler(ContentHandler contentHandler) {
		reader.setContentHandler(contentHandler);
	}
}
