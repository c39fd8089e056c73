/*
 * Converts DITA content for a path between streams and DOM documents. setConverter supplies the
 * visitor that rewrites references, and setErrorHandler supplies the handler for parse errors; the
 * three conversion methods use both.
 */
package com.adobe.fmdita.uuid;

import com.adobe.guides.core.exception.ApplicationException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Parses and writes DITA documents, rewriting their references with the converter it holds.
 */
public interface DitaDocumentConverter {

	void setConverter(ReferenceVisitor<Reference> converter);

	void setErrorHandler(ErrorHandler handler);

	Document stream2doc(String path, InputStream stream) throws ApplicationException, SAXException, IOException;

	InputStream doc2stream(String path, Document doc) throws ApplicationException;

	InputStream stream2stream(String path, InputStream stream) throws ApplicationException;
}
