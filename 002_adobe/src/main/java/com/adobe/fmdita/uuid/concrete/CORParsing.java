/*
 * Parses the payload's input stream into a DOM for the later chain handlers, and stops the chain
 * when validation reports errors.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.servlets.ValidateHandler;
import com.adobe.fmdita.uuid.CORPostProcessPOJO;
import com.adobe.guides.core.exception.ApplicationException;

import java.io.InputStream;

import org.xml.sax.SAXException;

public class CORParsing extends CORDefaultPostProcess {
	@Override
	public void execute(CORPostProcessPOJO t) throws ApplicationException, SAXException {
		try {
			InputStream stream = null;
			try {
				stream = t.reader.read();
				// The handler collects parse problems. An invalid document is turned into a
				// SAXException carrying the handler's message before any later step runs.
				ValidateHandler handler = new ValidateHandler(true, true, false);
				t.ddc.setErrorHandler(handler);
				t.doc = t.ddc.stream2doc(t.path, stream);
				if (!handler.valid()) {
					throw new SAXException(handler.getMessage());
				}
				super.execute(t);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		} catch (SAXException | ApplicationException e) {
			throw e;
		} catch(Exception e) {
			log.debug(e.getMessage(), e);
			throw new ApplicationException("Failed to execute cor chain in parsing", e);
		}
	}
}
