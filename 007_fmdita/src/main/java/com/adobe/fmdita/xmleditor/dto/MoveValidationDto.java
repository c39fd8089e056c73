/*
 * Result of checking whether a move may go ahead, as a verdict and the AssetMoveReferenceDto list
 * behind it. The verdict is a boxed Boolean that can be null, so unboxing it can fail.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.util.List;

public class MoveValidationDto {
	
	private Boolean moveAllowed;
	private List<AssetMoveReferenceDto> referenceDtoList;
	
	public MoveValidationDto(Boolean moveAllowed, List<AssetMoveReferenceDto> referenceDtoList) {
		this.moveAllowed = moveAllowed;
		this.referenceDtoList = referenceDtoList;
	}

	public Boolean getMoveAllowed() {
		return moveAllowed;
	}

	public void setMoveAllowed(Boolean moveAllowed) {
		this.moveAllowed = moveAllowed;
	}

	public List<AssetMoveReferenceDto> getReferenceDtoList() {
		return referenceDtoList;
	}

	public void setReferenceDtoList(List<AssetMoveReferenceDto> referenceDtoList) {
		this.referenceDtoList = referenceDtoList;
	}
}
