/*
 * Parses XML from a stream into a DOM and runs the reference converter over it with
 * DOMQueryTraverser and DOMConverter; writing runs the converter again before serializing with
 * DitaDoc. Parsing prefers the DomParser that ProfileCache gives for the path and falls back to a
 * JAXP parser that does not load external DTDs or entities. The converter and the error handler
 * are mutable fields shared by all calls on one instance, so setConverter changes what later reads
 * and writes rewrite.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.profiles.DomParser;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.DitaDocumentConverter;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Parses with the parser of the document's profile (a plain parser when the profile gives
 * none), and rewrites the references of the document with the converter when reading and when
 * writing.
 */
public class DefaultDitaDocumentConverter implements DitaDocumentConverter {
	private static final Logger log = LoggerFactory.getLogger(DefaultDitaDocumentConverter.class);
	private final ProfileCache cache;
	private final ReferenceFactory factory;
	private final Session session;
	/**
	 * Not final, because setConverter may replace it between calls.
	 */
	private ReferenceVisitor<Reference> converter;
	/**
	 * Null leaves each parser with its own default error handling.
	 */
	private ErrorHandler errorHandler;

	DefaultDitaDocumentConverter(ProfileCache cache, ReferenceVisitor<Reference> converter, ReferenceFactory factory, Session session) {
		this.cache = cache;
		this.converter = converter;
		this.factory = factory;
		this.session = session;
	}

	@Override
	public void setConverter(ReferenceVisitor<Reference> converter) {
		this.converter = converter;
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		this.errorHandler = handler;
	}

	@Override
	public Document stream2doc(String path, InputStream stream) throws ApplicationException, SAXException, IOException {
		try {
			Document doc = parse(path, stream);
			convert(path, doc);
			return doc;
		} catch (ApplicationException | SAXException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ApplicationException("Unable to parse " + path, e);
		}
	}

	@Override
	public InputStream doc2stream(String path, Document doc) throws ApplicationException {
		// The document is converted in place, so the caller's DOM also holds the rewritten
		// references afterwards.
		convert(path, doc);
		return serialize(path, doc);
	}

	@Override
	public InputStream stream2stream(String path, InputStream stream) throws ApplicationException {
		try {
			// The references are converted once, inside stream2doc; serialize does not convert
			// them again.
			return serialize(path, stream2doc(path, stream));
		} catch (SAXException | IOException e) {
			throw new ApplicationException("Unable to parse " + path, e);
		}
	}

	private Document parse(String path, InputStream stream) throws Exception {
		DomParser parser = null;
		try {
			// A null cache skips the lookup, and a failed lookup is treated as having no profile
			// parser.
			parser = cache == null ? null : cache.getDomParserFromPath(path, session);
		} catch (Exception e) {
			log.debug("No profile parser for {}, parsing without catalogs", path);
		}
		if (parser != null) {
			if (errorHandler != null) {
				parser.setErrorHandler(errorHandler);
			}
			return parser.parse(stream);
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External DTDs and external entities are not loaded, so a document whose DTD cannot be
		// reached still parses.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		if (errorHandler != null) {
			builder.setErrorHandler(errorHandler);
		}
		return builder.parse(stream);
	}

	private void convert(String path, Document doc) throws ApplicationException {
		// A null converter leaves the document unchanged, so the instance parses and writes it as
		// it is.
		if (converter != null && doc != null) {
			new DOMQueryTraverser().traverse(doc, path, new DOMConverter(converter, factory));
		}
	}

	private InputStream serialize(String path, Document doc) throws ApplicationException {
		try {
			// Keeps the encoding declared by the document and uses UTF-8 when it declared none.
			return DitaDoc.serialize(doc, doc.getXmlEncoding() == null ? "UTF-8" : doc.getXmlEncoding());
		} catch (Exception e) {
			throw new ApplicationException("Unable to write " + path, e);
		}
	}
}
