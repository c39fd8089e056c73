package com.adobe.fmdita.ditacore.adapters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.adobe.fmdita.ditacore.Reference;

/**
 * Resolves key-based references (keyref, conkeyref) through a key space of key name to target path;
 * the result is marked resolved. Other references, and keys the space does not hold, pass unchanged.
 */
public class ReferenceKeySpaceAdapter {

	/**
	 * A null map is allowed; every key-based reference then passes unchanged.
	 */
	private final Map<String, String> keySpace;

	public ReferenceKeySpaceAdapter(Map<String, String> keySpace) {
		this.keySpace = keySpace;
	}

	public List<Reference> adapt(List<Reference> references) {
		List<Reference> result = new ArrayList<>();
		if (references == null) {
			return result;
		}
		for (Reference reference : references) {
			result.add(resolve(reference));
		}
		return result;
	}

	/**
	 * Returns the same instance when nothing is resolved, and a new Reference when something is,
	 * so the input is never changed.
	 */
	private Reference resolve(Reference reference) {
		if (!reference.isKeyBased() || reference.isResolved() || keySpace == null || reference.getValue() == null) {
			return reference;
		}
		String value = reference.getValue();
		int slash = value.indexOf('/');
		// The key is the part before the first "/". For example, "intro/para1" looks up "intro",
		// and the part after the slash is not carried into the result.
		String key = slash < 0 ? value : value.substring(0, slash);
		String target = keySpace.get(key);
		if (target == null) {
			return reference;
		}
		return new Reference(target, reference.getType(), true);
	}
}
