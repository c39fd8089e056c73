/*
 * Swaps references between the UUID form and a path form tagged with the FMLANG- prefix, in the
 * direction chosen at construction.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.OldPathReference;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.upgrade.NonUuidVersionLinkFinder;

import javax.jcr.Session;

/**
 * Converts between temporary prefixed references and UUID references.
 */
public class TempUUIDConverter implements ReferenceVisitor<Reference>{
	public static enum TYPE {
		TEMP_TO_UUID,
		UUID_TO_TEMP
	}
	
	private final TYPE type;
	private Session session;
	public static final String PREFIX = "FMLANG-";
	
	public TempUUIDConverter(TYPE type) {
		this.type = type;
	}
	
	public TempUUIDConverter(TYPE type, Session session) {
		this.type = type;
		this.session = session;
	}
	
	@Override
	public Reference visit(PathReference ref) {
		if(type == TYPE.TEMP_TO_UUID && ref.toString().startsWith(PREFIX)) {
			// replaceFirst takes a regex, but the prefix has no special characters; e.g.
			// "FMLANG-GUID-1.dita" becomes the UUID reference "GUID-1.dita" with the same source.
			return new UuidReference(ref.getSource(), ref.toString().replaceFirst(PREFIX, ""));
		}
		
		return ref;
	}

	@Override
	public Reference visit(UuidReference ref) {
		if(type == TYPE.UUID_TO_TEMP) {
			return new PathReference(ref.getSource(), PREFIX + ref);
		}
		
		return ref;
	}

	@Override
	public Reference visit(OldPathReference ref) {
		// Old path references are first resolved to their UUID form. In UUID_TO_TEMP mode that
		// result is prefixed, and otherwise the original reference comes back.
		final Reference fmUuid = new NonUuidVersionLinkFinder(session).findFmUuid(ref);
		
		if(type == TYPE.UUID_TO_TEMP) {
			return new PathReference(fmUuid.getSource(), PREFIX + fmUuid);
		}
		
		return ref;
	}
}
