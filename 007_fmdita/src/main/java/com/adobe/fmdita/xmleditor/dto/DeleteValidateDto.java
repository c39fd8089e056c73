/*
 * Bundles the result of validating a deletion: references from two sources and a
 * ValidateDeletionStatus, whose force and allowed flags are also copied into their own fields.
 */
package com.adobe.fmdita.xmleditor.dto;

import com.adobe.fmdita.query.dto.ReferenceInformation;

import java.util.Map;

public class DeleteValidateDto {
	
	Map<String, Object> wcmReferences;
	ReferenceInformation fmditaReferences;
	ValidateDeletionStatus status;
	Boolean useForceDelete;
	Boolean deleteAllowed;

	public ValidateDeletionStatus getStatus() {
		return status;
	}

	public Map<String, Object> getWcmReferences() {
		return wcmReferences;
	}

	public Boolean getUseForceDelete() {
		return useForceDelete;
	}

	public Boolean getDeleteAllowed() {
		return deleteAllowed;
	}

	public DeleteValidateDto(Map<String, Object> wcmReferences, ReferenceInformation fmditaReferences,
			ValidateDeletionStatus status) {
		this.wcmReferences = wcmReferences;
		this.fmditaReferences = fmditaReferences;
		this.status = status;
		// The flags are read once here, so later changes to the status object do not show in these
		// fields; status must not be null.
		this.useForceDelete = status.useForceDelete;
		this.deleteAllowed = status.deleteAllowed;
	}

}
