package com.adobe.fmdita.uuid;

import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidReference;

/**
 * Double dispatch: each Reference calls the overload for its own type.
 */
public interface ReferenceVisitor<T> {

	T visit(PathReference ref);

	T visit(UuidReference ref);

	/** A path read from an old version is, unless a visitor knows better, taken as a plain path. */
	default T visit(OldPathReference ref) {
		return visit(ref.getPathReference());
	}
}
