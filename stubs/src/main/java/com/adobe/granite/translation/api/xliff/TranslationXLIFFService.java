// Stand-in for a host API (translation API: XLIFF import and export), written from this project's callers.
package com.adobe.granite.translation.api.xliff;

import java.io.InputStream;
import org.w3c.dom.Document;

public interface TranslationXLIFFService {

    String convertXMLDocumentToXLIFFString(Document xmlDocument, String id, String sourceLanguage,
            String xliffVersion) throws TranslationXLIFFServiceException;

    Document convertXLIFFStreamToXMLDocument(InputStream xliffInputStream, String sourceLanguage,
            String destinationLanguage) throws TranslationXLIFFServiceException;
}
