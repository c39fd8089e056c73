package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.uuid.Reference;

import java.util.Set;

import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;

/** The UUIDs of every map a document is part of, directly or through submaps (guidesParentMaps). */
@Component(service = AllParentMapsIndexReader.class)
public class AllParentMapsIndexReader {

	public Set<String> getParentReferences(Reference ref, Session session) {
		// The property is read under the document's jcr:content. The set is empty when it is
		// absent or unreadable.
		return ParentMapsIndexes.read(ref, session, "guidesParentMaps");
	}
}
