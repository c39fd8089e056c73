package com.adobe.fmdita.ditacore;

import com.adobe.fmdita.profiles.DomParser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * The parent class for operations on content documents. All of the basic
 * functionality provided by DitaDoc is available here.
 */
public class ContentDocument extends DitaDoc {
	
	/**
	 * The constructor. Only used by child classes.
	 * @param iStream				The input stream.
	 * @param parser				The parser used to read the stream.
	 * @throws IOException				If there's an error parsing the stream as XML.
	 * @throws IllegalArgumentException	If the document is not a topic.
	 * @throws SAXException				If the XML is malformed.
	 */
	protected ContentDocument(final InputStream iStream, final DomParser parser) 
                    throws SAXException, IOException {
		// The stream is fully parsed before the type check, since the document type is known only
		// after parsing.
		super(iStream, parser);
		// Non-topic documents are rejected after parsing. Subclasses therefore only ever wrap
		// topic documents.
		if (super.getDocumentType() != DitaDoc.DocumentType.TOPIC) {
			throw new IllegalArgumentException("Not a topic document.");
		}
	}
}
