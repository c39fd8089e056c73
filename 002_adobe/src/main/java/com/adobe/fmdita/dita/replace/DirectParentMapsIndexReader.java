package com.adobe.fmdita.dita.replace;

import com.adobe.fmdita.uuid.Reference;

import java.util.Set;

import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;

/** The UUIDs of the maps that refer to a document themselves (guidesDirectParentMaps). */
@Component(service = DirectParentMapsIndexReader.class)
public class DirectParentMapsIndexReader {

	public Set<String> getParentReferences(Reference ref, Session session) {
		// Leaves out maps that reach the document only through a submap, which guidesParentMaps
		// includes.
		return ParentMapsIndexes.read(ref, session, "guidesDirectParentMaps");
	}
}
