/*
 * Flattens each link into up to five typed references, one for each non-null attribute among href,
 * conref, data, keyref and conkeyref, in that order. Scope, class and target are not carried over.
 */
package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.ditacore.Reference.ReferenceType;
import com.adobe.fmdita.postprocess.Reference;

import java.util.ArrayList;
import java.util.List;

/** One document reference per attribute of each link; null for null. */
public class DitaCoreReferenceAdapter {

	public List<com.adobe.fmdita.ditacore.Reference> adapt(List<Reference> refs) {
		if (refs == null) {
			return null;
		}
		List<com.adobe.fmdita.ditacore.Reference> result = new ArrayList<>();
		for (Reference ref : refs) {
			// Null entries in the list are skipped instead of failing.
			if (ref == null) {
				continue;
			}
			add(result, ref.href, ReferenceType.HREF);
			add(result, ref.conref, ReferenceType.CONREF);
			add(result, ref.data, ReferenceType.DATA);
			add(result, ref.keyref, ReferenceType.KEYREF);
			add(result, ref.conkeyref, ReferenceType.CONKEYREF);
		}
		return result;
	}

	private static void add(List<com.adobe.fmdita.ditacore.Reference> result, String value, ReferenceType type) {
		if (value != null) {
			result.add(new com.adobe.fmdita.ditacore.Reference(value, type));
		}
	}
}
