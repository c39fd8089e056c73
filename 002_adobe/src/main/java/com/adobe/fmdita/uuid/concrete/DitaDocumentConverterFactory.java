/*
 * Static factory for DefaultDitaDocumentConverter, whose constructor is package-private. The
 * three-argument form uses the ReferenceFactory singleton, and the four-argument form takes a
 * given factory.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import javax.jcr.Session;

public class DitaDocumentConverterFactory {

	private DitaDocumentConverterFactory() {
	}

	public static DefaultDitaDocumentConverter getInstance(ProfileCache cache, ReferenceVisitor<Reference> converter, Session session) {
		return new DefaultDitaDocumentConverter(cache, converter, ReferenceFactory.getInstance(), session);
	}

	public static DefaultDitaDocumentConverter getInstance(ProfileCache cache, ReferenceVisitor<Reference> converter, ReferenceFactory factory, Session session) {
		return new DefaultDitaDocumentConverter(cache, converter, factory, session);
	}
}
