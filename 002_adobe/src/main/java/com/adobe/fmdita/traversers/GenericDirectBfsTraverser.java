package com.adobe.fmdita.traversers;

import com.adobe.fmdita.uuid.Reference;

import java.util.List;

import javax.jcr.Session;

/** Visits only the references the start references link to themselves. */
public class GenericDirectBfsTraverser extends GenericBfsTraverser {

	public GenericDirectBfsTraverser(List<Reference> start, Session session) {
		super(start, session);
	}

	@Override
	protected boolean deep() {
		return false;
	}
}
