/*
 * Identity converter: path and UUID references come back unchanged, while an OldPathReference is
 * unwrapped to the reference returned by its getPathReference.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.OldPathReference;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

public class DefaultConverter implements ReferenceVisitor<Reference> {

	@Override
	public Reference visit(PathReference ref) {
		return ref;
	}

	@Override
	public Reference visit(OldPathReference ref) {
		return ref.getPathReference();
	}

	@Override
	public Reference visit(UuidReference ref) {
		return ref;
	}
}
