/*
 * Carries the parameters of a move, rename or copy of an asset. These are the source path, the
 * destination folder and file name, a created file path, two string-array parameter sets, an
 * initiator, the operation type and an AssetsOperationReferences holder. Instances are assembled
 * through the nested builder, whose build() passes itself to the constructor. The constructor
 * replaces a missing holder with an empty one, and the setter ignores null, so the
 * reference-string getters can dereference references without checking it first.
 */
package com.adobe.fmdita.xmleditor.dto;

import java.io.Serializable;

/**
 * Object for performing MOVE and COPY operations on different asset types
 */
public class AssetMoveCopyDto implements Serializable {

	private String destParentPath;
	private String srcPath;
	private String createdFilePath;
	private String destFileName;
	/**
	 * These two arrays and operationType can only be set through the builder; the outer class has
	 * getters but no setters for them.
	 */
	private String[] adjustParam;
	private String[] publishParam;
	private AssetsOperationReferences references;
	private String initiator;
	private OPERATION_TYPE operationType;

	public enum OPERATION_TYPE {
		MOVE, RENAME, COPY;
	}

	/**
	 * Copies each builder field by reference, so the arrays and the holder are shared with the
	 * builder rather than duplicated.
	 */
	public AssetMoveCopyDto(AssetMoveCopyDtoBuilder assetMoveCopyDtoBuilder) {
		this.srcPath = assetMoveCopyDtoBuilder.srcPath;
		this.destFileName = assetMoveCopyDtoBuilder.destFileName;
		this.destParentPath = assetMoveCopyDtoBuilder.destParentPath;
		this.adjustParam = assetMoveCopyDtoBuilder.adjustParam;
		this.publishParam = assetMoveCopyDtoBuilder.publishParam;
		this.references = assetMoveCopyDtoBuilder.references;
		this.initiator = assetMoveCopyDtoBuilder.initiator;
		this.createdFilePath = assetMoveCopyDtoBuilder.createdFilePath;
		this.operationType = assetMoveCopyDtoBuilder.operationType;
		if (this.references == null) {
			this.references = new AssetsOperationReferences();
		}
	}

	public AssetsOperationReferences getReferences() {
		return references;
	}

	public void setReferences(AssetsOperationReferences references) {
		// A null argument is ignored, which keeps the non-null holder set up by the constructor.
		if (references != null) {
			this.references = references;
		}

	}

	/**
	 * Joins the asset entries with commas, so entries a and b give "a,b"; a null collection gives
	 * an empty string.
	 */
	public String getAllAssets() {
		if (references.getAllAssets() == null) {
			return "";
		}
		return String.join(",", references.getAllAssets());
	}

	public String getDestParentPath() {
		return destParentPath;
	}

	public OPERATION_TYPE getOperationType() {
		return operationType;
	}

	public void setDestParentPath(String destParentPath) {
		this.destParentPath = destParentPath;
	}

	public String getSrcPath() {
		return srcPath;
	}

	public void setSrcPath(String srcPath) {
		this.srcPath = srcPath;
	}

	public String getCreatedFilePath() {
		return createdFilePath;
	}

	public void setCreatedFilePath(String createdFilePath) {
		this.createdFilePath = createdFilePath;
	}

	public String getDestFileName() {
		return destFileName;
	}

	public void setDestFileName(String destFileName) {
		this.destFileName = destFileName;
	}

	public String[] getAdjustParam() {
		return adjustParam;
	}

	public String[] getPublishParam() {
		return publishParam;
	}

	/**
	 * Unlike the two getters below, this returns null rather than an empty string when nothing is
	 * held, so callers can tell absent from empty; entries are joined with semicolons.
	 */
	public String getUncheckedBackwardRefs() {
		if (references.getUncheckedBackwardRefs() == null) {
			return null;
		}
		return String.join(";", references.getUncheckedBackwardRefs());
	}

	/**
	 * Entries x and y give "x;y"; a null collection gives an empty string.
	 */
	public String getBackwardRefsString() {
		if (references.getBackwardRefs() == null) {
			return "";
		}
		return String.join(";", references.getBackwardRefs());
	}

	public String getForwardRefsString() {
		if (references.getForwardRefs() == null) {
			return "";
		}
		return String.join(";", references.getForwardRefs());
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	/**
	 * Each setter stores its value and returns the same builder so calls chain before build(). No
	 * field is required: unset fields stay null in the built object, except references, which the
	 * constructor fills.
	 */
	public static class AssetMoveCopyDtoBuilder {

		private String destParentPath;
		private String srcPath;
		private String destFileName;
		private String[] adjustParam;
		private String[] publishParam;
		private AssetsOperationReferences references;
		private String initiator;
		private String createdFilePath;
		private OPERATION_TYPE operationType;

		public AssetMoveCopyDtoBuilder setDestParentPath(String destParentPath) {
			this.destParentPath = destParentPath;
			return this;
		}

		public AssetMoveCopyDtoBuilder setCreatedFilePath(String createdFilePath) {
			this.createdFilePath = createdFilePath;
			return this;
		}

		public AssetMoveCopyDtoBuilder setSrcPath(String srcPath) {
			this.srcPath = srcPath;
			return this;
		}
		
		public AssetMoveCopyDtoBuilder setDestFileName(String destFileName) {
			this.destFileName = destFileName;
			return this;
		}

		 public AssetMoveCopyDtoBuilder setAdjustParam(String[] adjustParam) {
			 this.adjustParam = adjustParam;
			 return this;
		 }

		 public AssetMoveCopyDtoBuilder setPublishParam(String[] publishParam) {
			 this.publishParam = publishParam;
			 return this;
		 }

		public AssetMoveCopyDtoBuilder setReferences(AssetsOperationReferences references) {
			this.references = references;
			return this;
		}

		public AssetMoveCopyDtoBuilder setInitiator(String initiator) {
			this.initiator = initiator;
			return this;
		}

		public AssetMoveCopyDtoBuilder setOperationType(OPERATION_TYPE operationType) {
			this.operationType = operationType;
			return this;
		}

		/**
		 * Each call creates a new object from the builder's current values.
		 */
		public AssetMoveCopyDto build() {
			return new AssetMoveCopyDto(this);
		}

	}
}
