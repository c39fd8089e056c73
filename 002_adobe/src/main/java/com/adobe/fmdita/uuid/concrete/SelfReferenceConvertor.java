/*
 * Rewrites the topic id inside UUID references whose file part names the source document, and
 * leaves all other references untouched.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.ReferenceVisitor;
import com.adobe.fmdita.uuid.UuidUtils;

/**
 * Replaces the topic id in UUID references that point to the source file itself.
 *
 */
public class SelfReferenceConvertor implements ReferenceVisitor<Reference> {
	String sourceUuid;
	String oldDocId;
	String newDocId;
	
	public SelfReferenceConvertor(String sourceUuid,String oldDocId,String newDocId) {
		this.sourceUuid = sourceUuid;
		this.oldDocId = oldDocId;
		this.newDocId = newDocId;
	}
	
	@Override
	public Reference visit(PathReference ref) {
		return ref;
	}

	@Override
	public Reference visit(UuidReference ref) {
		String filePath = ref.extractNonHash();
		// This is an exact match of the non-hash part, so a reference to another file keeps its
		// old topic id.
		if (!filePath.equals(sourceUuid)) {
			return ref;
		}
		return UuidUtils.replaceTopicIdInURL(ref, oldDocId, newDocId);
	}

}
