package com.adobe.fmdita.postprocess.adapters;

import com.adobe.fmdita.postprocess.Reference;
import com.adobe.fmdita.postprocess.ReferenceManagement.RefType;

import javax.jcr.Session;

/** Path values of the data attribute of objects (see ReferenceValueAdapter). */
public class DataAdapter extends ReferenceValueAdapter {

	public DataAdapter(String path, Session session, RefType type, boolean resolve) {
		super(path, session, type, resolve);
	}

	@Override
	String attribute(Reference ref) {
		return ref.data;
	}
}
