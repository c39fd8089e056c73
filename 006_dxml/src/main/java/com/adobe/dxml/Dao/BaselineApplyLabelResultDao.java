/*
 * Holds the outcome of applying a label to a baseline: the label JSON, a version-data flag, a
 * success flag, a metadata map, and optionally the source path and baseline name. Values are
 * stored as given, with no checks.
 */
package com.adobe.dxml.Dao;

import java.util.Map;

public class BaselineApplyLabelResultDao {
	private String json;
	private Boolean versionData;
	private Boolean isSuccess;
	private Map<String, Object> metadata;
	private String sourcePath;
	private String baselineName;

	public BaselineApplyLabelResultDao() {

	}

	/**
	 * Leaves sourcePath and baselineName null; use the six-argument form when those are needed.
	 */
	public BaselineApplyLabelResultDao(String json, Boolean versionData, Boolean isSuccess,
			Map<String, Object> metadata) {
		this.json = json;
		this.versionData = versionData;
		this.isSuccess = isSuccess;
		this.metadata = metadata;
	}

	public BaselineApplyLabelResultDao(String json, Boolean versionData, Boolean isSuccess,
			Map<String, Object> metadata, String sourcePath, String baselineName) {
		this.json = json;
		this.versionData = versionData;
		this.isSuccess = isSuccess;
		this.metadata = metadata;
		this.sourcePath = sourcePath;
		this.baselineName = baselineName;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * The field is a Boolean unboxed on return, so it must have been set by a constructor or
	 * setter first. A default-constructed instance holds null here, and the same holds for
	 * isSuccess.
	 */
	public boolean isVersionData() {
		return versionData;
	}

	public void setVersionData(boolean versionData) {
		this.versionData = versionData;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean success) {
		isSuccess = success;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	public void setMetadata(Map<String, Object> metadata) {
		this.metadata = metadata;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getBaselineName() {
		return baselineName;
	}

	public void setBaselineName(String baselineName) {
		this.baselineName = baselineName;
	}
}
