package com.adobe.fmdita.xmleditor.dto;

/**
 * One file shown when a move is checked: the asset itself when something blocks the move, or a
 * file that refers to it or that it refers to.
 */
public class AssetMoveReferenceDto {

	/** Why a move is blocked, or VALID for a plain reference. */
	public enum MoveValidationStatus {
		/**
		 * VALID marks a file that refers to the asset or that the asset refers to. Each INVALID_
		 * value names the state that blocks moving the asset itself.
		 */
		VALID, INVALID_IN_TRANSLATION, INVALID_IN_REVIEW, INVALID_CHECKED_OUT;
	}

	private String title;
	private String path;
	private String lastModifiedBy;
	private String createdBy;
	private MoveValidationStatus status;

	/**
	 * Leaves every field null, status included, until set.
	 */
	public AssetMoveReferenceDto() {
	}

	public AssetMoveReferenceDto(String title, String path, String lastModifiedBy, String createdBy,
			MoveValidationStatus status) {
		this.title = title;
		this.path = path;
		this.lastModifiedBy = lastModifiedBy;
		this.createdBy = createdBy;
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public MoveValidationStatus getStatus() {
		return status;
	}

	public void setStatus(MoveValidationStatus status) {
		this.status = status;
	}
}
