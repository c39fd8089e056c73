/*
 * Normalises a raw property map for an async baseline job into a fixed set of keys, filling each
 * absent key with a default, and exposes typed getters that read those keys back. Keys outside
 * that set are dropped. The getters cast stored values to String or Boolean, so a value of another
 * type under a known key throws ClassCastException when it is read. The job result status is kept
 * in its own field and is set only through its setter.
 */
package com.adobe.dxml.async.base;

import com.adobe.dxml.util.BaselineNotificationUtils;

import java.util.HashMap;

public class BaselineAsyncJobOptions {
	// This object has all the job options required for async baseline operations
	HashMap<String, Object> jobProperties = new HashMap<>();
	private BaselineNotificationUtils.Status jobResult;

	/**
	 * getOrDefault uses the default only when a key is absent, so a key that is present with a
	 * null value is copied as null. For example, a map holding only path "/content/a" yields an
	 * empty title and label, true for createifmissing and sendSuccessNotification, false for every
	 * other flag, and "baseline-async-job" for statusPath.
	 */
	public BaselineAsyncJobOptions(HashMap<String, Object> properties) {
		jobProperties.put("user", properties.getOrDefault("user", ""));
		jobProperties.put("path", properties.getOrDefault("path", ""));
		jobProperties.put("baselinetitle", properties.getOrDefault("baselinetitle", ""));
		jobProperties.put("selectorstring", properties.getOrDefault("selectorstring", ""));
		jobProperties.put("baselinename", properties.getOrDefault("baselinename", ""));
		jobProperties.put("slingevent:jobTitle", properties.getOrDefault("slingevent:jobTitle", ""));
		jobProperties.put("json", properties.getOrDefault("json", ""));
		// Optional fields
		jobProperties.put("createifmissing", properties.getOrDefault("createifmissing", true));
		jobProperties.put("sendSuccessNotification", properties.getOrDefault("sendSuccessNotification", true));
		jobProperties.put("versiondata", properties.getOrDefault("versiondata", false));
		jobProperties.put("usetopiclist", properties.getOrDefault("usetopiclist", false));
		jobProperties.put("onlydirectrefs", properties.getOrDefault("onlydirectrefs", false));
		jobProperties.put("statusPath", properties.getOrDefault("statusPath", "baseline-async-job"));
		jobProperties.put("label", properties.getOrDefault("label", ""));
		jobProperties.put("slingevent:created", properties.getOrDefault("slingevent:created", ""));
		jobProperties.put("slingevent:finishedDate", properties.getOrDefault("slingevent:finishedDate", ""));
		jobProperties.put("slingevent:eventId", properties.getOrDefault("slingevent:eventId", ""));
		jobProperties.put("indirectpickauto", properties.getOrDefault("indirectpickauto", false));
		jobProperties.put("isbaselineedit", properties.getOrDefault("isbaselineedit", false));
		jobProperties.put("isdynamic", properties.getOrDefault("isdynamic", false));
		jobProperties.put("indirectpicklabels", properties.getOrDefault("indirectpicklabels", false));
		jobProperties.put("baselinelastmodifiedby", properties.getOrDefault("baselinelastmodifiedby", ""));
	}

	public HashMap<String, Object> getJobProperties() {
		return jobProperties;
	}

	/**
	 * The constructor stores every key that this class reads, so a getter's default applies only
	 * if its key is later removed through the map from getJobProperties.
	 */
	public String getUser() {
		return (String)jobProperties.getOrDefault("user", "");
	}
	
	public Boolean isBaselineDynamic() {
		return (Boolean)jobProperties.getOrDefault("isdynamic", false);
	}
	
	public String getSourcePath() {
		return (String)jobProperties.getOrDefault("path", "");
	}
		
	public String getBaselineLastModifiedBy() {
		return (String)jobProperties.getOrDefault("baselinelastmodifiedby", "");
	}
		
	public String getSelectorString() {
		return (String)jobProperties.getOrDefault("selectorstring", "");
	}
		
	public Boolean isCreateIfMissing() {
		return (Boolean)jobProperties.getOrDefault("createifmissing", true);
	}
	
	public Boolean usePickAutoForIndirectRef() {
		return (Boolean)jobProperties.getOrDefault("indirectpickauto", false);
	}
	
	public Boolean usePickLabelForIndirectRef() {
		return (Boolean)jobProperties.getOrDefault("indirectpicklabels", false);
	}
	
	public Boolean isBaselineEdit() {
		return (Boolean)jobProperties.getOrDefault("isbaselineedit", false);
	}
	
	public String getBaselineTitle() {
		return (String)jobProperties.getOrDefault("baselinetitle", "");
	}

	/**
	 * Reads statusPath, which holds the job category; when no category was given it is
	 * "baseline-async-job".
	 */
	public String getJobCategory() {
		return (String)jobProperties.getOrDefault("statusPath", "baseline-async-job");
	}
	
	public Boolean shouldSendSuccessNotification() {
		return (Boolean)jobProperties.getOrDefault("sendSuccessNotification", true);
	}
		
	public String getBaselineName() {
		return (String)jobProperties.getOrDefault("baselinename", "");
	}
	
	public String getJobFinishedAt() {
		return (String)jobProperties.getOrDefault("slingevent:finishedDate", "");
	}
	
	public String getJobCreatedAt() {
		return (String)jobProperties.getOrDefault("slingevent:created", "");
	}
	
	public String getJobTitle() {
		return (String)jobProperties.getOrDefault("slingevent:jobTitle", "");
	}
		
	public String getJobId() {
		return (String)jobProperties.getOrDefault("slingevent:eventId", "");
	}
	
	public String getLabelJson() {
		return (String)jobProperties.getOrDefault("json", "");
	}
		
	public Boolean getLabelVersionData() {
		return (Boolean)jobProperties.getOrDefault("versiondata", false);
	}
	
	public Boolean getUseOnlyDirectRefs() {
		return (Boolean)jobProperties.getOrDefault("onlydirectrefs", false);
	}
	
	public Boolean getUseTopicListForApplyLabel() {
		return (Boolean)jobProperties.getOrDefault("usetopiclist", false);
	}
	
	public String getLabel() {
		return (String)jobProperties.getOrDefault("label", "");
	}
	
	/**
	 * Null until setJobResult is called, because the constructor does not set it.
	 */
	public BaselineNotificationUtils.Status getJobResult() {
		return jobResult;
	}


	public void setJobResult(BaselineNotificationUtils.Status jobResult) {
		this.jobResult = jobResult;
	}

}
