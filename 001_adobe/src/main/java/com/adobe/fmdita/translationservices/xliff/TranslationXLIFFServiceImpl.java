/*
 * Registers as the OSGi TranslationXLIFFService and turns an XLIFF input stream into a DOM
 * Document by parsing it with a DomParser set to non-validating mode. Parse failures surface as
 * the service's own exception type.
 */
package com.adobe.fmdita.translationservices.xliff;

import com.adobe.fmdita.profiles.DomParser;
import com.adobe.granite.translation.api.xliff.TranslationXLIFFService;
import com.adobe.granite.translation.api.xliff.TranslationXLIFFServiceException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * {@link TranslationXLIFFServiceImpl}
 * 
 * Provides support for XLIFF document transformations
 */
@Component(service = TranslationXLIFFService.class)
public class TranslationXLIFFServiceImpl implements TranslationXLIFFService {

	private static final Logger logger = LoggerFactory.getLogger(TranslationXLIFFServiceImpl.class);

	@Override
	public String convertXMLDocumentToXLIFFString(Document xmlDocument, String id, String sourceLanguage,
			String xliffVersion) throws TranslationXLIFFServiceException {

		return null;
	}

	@Override
	public Document convertXLIFFStreamToXMLDocument(InputStream xliffInputStream, String sourceLanguage,
			String destinationLanguage) throws TranslationXLIFFServiceException {

		// Each call builds and configures its own parser instance, so no parser is held between
		// requests.
		DomParser parser = new DomParser();

		try {

			parser.setNonValidating(); // Don't validate the XLIFF files
			// The source and destination languages are not used here; the document is returned
			// exactly as parsed.
			return parser.parse(xliffInputStream);

		} catch (IOException | SAXException | ParserConfigurationException e) {

			// IO, SAX and parser-configuration failures are all wrapped with their original cause
			// and the GENERAL_EXCEPTION code, so callers only need to handle one exception type.
			throw new TranslationXLIFFServiceException(e.getMessage(), e,
					TranslationXLIFFServiceException.ErrorCode.GENERAL_EXCEPTION);
		}
	}

}
