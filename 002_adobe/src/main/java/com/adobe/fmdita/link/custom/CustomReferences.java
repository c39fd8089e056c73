package com.adobe.fmdita.link.custom;

import com.adobe.fmdita.uuid.Reference;

import java.util.List;

/** The files a document refers to. */
public interface CustomReferences {

	/**
	 * May return null: TopicWorkingCopyReferences does when it cannot read the document.
	 */
	List<Reference> getReferences();
}
