package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement.RefType;

import javax.jcr.Session;

/** Path values of conref links, the element bookmark kept (see ReferenceValueAdapter). */
public class ConrefAdapter extends ReferenceValueAdapter {

	public ConrefAdapter(String path, Session session, RefType type, boolean resolve) {
		super(path, session, type, resolve);
	}

	@Override
	String attribute(Reference ref) {
		return ref.conref;
	}

	@Override
	boolean keepBookmark() {
		return true;
	}
}
