/*
 * Supplies only the href value. With the base class's default of no bookmark, the fragment is cut
 * from outgoing href values.
 */
package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement.RefType;

import javax.jcr.Session;

/** Path values of href links (see ReferenceValueAdapter). */
public class HrefAdapter extends ReferenceValueAdapter {

	public HrefAdapter(String path, Session session, RefType type, boolean resolve) {
		super(path, session, type, resolve);
	}

	@Override
	String attribute(Reference ref) {
		return ref.href;
	}
}
