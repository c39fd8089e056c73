/*
 * Reference converter that runs its converters in the order they were added and feeds each result
 * to the next one. With no converters added, the reference comes back unchanged.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;

import java.util.ArrayList;
import java.util.List;

/** Applies converters one after another; a converter giving null ends with null. */
public class ChainConverter implements ReferenceVisitor<Reference> {
	private final List<ReferenceVisitor<Reference>> converters = new ArrayList<>();

	public void addConverter(ReferenceVisitor<Reference> converter) {
		converters.add(converter);
	}

	private Reference apply(Reference ref) {
		for (ReferenceVisitor<Reference> c : converters) {
			// The null check runs before each converter, so a null from any converter skips all
			// later ones.
			if (ref == null) {
				return null;
			}
			// With converters A then B, the result is B applied to A's output.
			ref = ref.accept(c);
		}
		return ref;
	}

	@Override
	public Reference visit(PathReference ref) {
		return apply(ref);
	}

	@Override
	public Reference visit(UuidReference ref) {
		return apply(ref);
	}
}
