/*
 * Maps path and old-style path references to UUID references, keeping any #bookmark part.
 * getinstance builds a lookup-only converter with no store, which returns null for a path that has
 * no UUID yet. getinstanceAndStore also mints a new UUID for such a path and records the pair in
 * the DualMapDataStore.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.DualMapDataStore;
import com.adobe.fmdita.uuid.OldPathReference;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidRetriever;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.uuid.upgrade.NonUuidVersionLinkFinder;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converting PathReference and OldPathReference into UuidReference
 *
 */
public class UuidConverter implements ReferenceVisitor<Reference> {
	private static final Logger log = LoggerFactory.getLogger(UuidConverter.class);
	
	private final Session session;
	private final DualMapDataStore store;
	private UuidRetriever uuidRetriever;

	public static UuidConverter getinstance(Session session) {
		final DualMapDataStore store = DefaultDualMapDataStore.getInstance(session);
		final UuidRetriever uuidRetriever = DefaultUuidRetriever.getInstance(store);
		return new UuidConverter(session, null, uuidRetriever);
	}
	
	public static UuidConverter getinstanceAndStore(Session session) {
		final DualMapDataStore store = DefaultDualMapDataStore.getInstance(session);
		final UuidRetriever uuidRetriever = DefaultUuidRetriever.getInstance(store);
		return new UuidConverter(session, store, uuidRetriever);
	}
	
	private UuidConverter(Session session, DualMapDataStore store, UuidRetriever uuidRetriever) {
		this.session = session;
		this.store = store;
		this.uuidRetriever = uuidRetriever;
	}
	
	@Override
	public Reference visit(PathReference ref) {
		try {
			String path = ref.getResourcePath();
			if(path == null) {
				return null;
			}
			Reference uuid = null;
			if (uuidRetriever != null){
				uuid = uuidRetriever.retrieveUuid(path, session);
				if ( uuid == null) {
					// Lookup-only instances stop here rather than minting a UUID.
					if (store == null) {
						return null;
					}
					// generate a new uuid for the path and record it in the store
					uuid = UuidReference.getInstance(path);
					store.setValue(path, uuid.getResourcePath(), true);
				}
			}
			
			// A hash-only reference such as "#topic" converts to a UUID reference holding just
			// that bookmark.
			if (ref.extractNonHash().isEmpty()){
				return new UuidReference(ref.getSource(), UuidUtils.appendHash("", ref.extractHash()));
			} else {
				// Otherwise the file part is replaced by the UUID's non-hash part, and the
				// original bookmark is appended again.
				return new UuidReference(ref.getSource(), UuidUtils.appendHash(uuid.extractNonHash(), ref.extractHash()));
			}
		} catch (Exception e) {
			log.warn("Error: Unable to convert {} to uuid ", ref, e);
			return null;
		}
	}

	@Override
	public Reference visit(UuidReference ref) {
		// Rebuilds the same reference from its split parts, keeping the source.
		return new UuidReference(ref.getSource(), UuidUtils.appendHash(ref.extractNonHash(), ref.extractHash()));
	}

	@Override
	public Reference visit(OldPathReference ref) {
		// Delegates old path references to NonUuidVersionLinkFinder with this converter's session.
		return new NonUuidVersionLinkFinder(session).findFmUuid(ref);
	}	
}
