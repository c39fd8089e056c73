package com.adobe.aem.guides.service.bulkactivation;

import java.util.HashMap;
import java.util.Map;

public class BulkActivationJobOptions {
	Map<String, Object> jobProperties = new HashMap<String, Object>();
	private String jobId;
	
	
	public BulkActivationJobOptions(Map<String, Object> properties) {
		// getOrDefault only applies when a key is absent, so the executor leaves out missing
		// properties. The activation target falls back to "publish".
		this.jobProperties.put("user", properties.getOrDefault("user",""));
		this.jobProperties.put("jsonStr", properties.getOrDefault("jsonStr",""));
		this.jobProperties.put("trackProgress", properties.getOrDefault("trackProgress",""));
		this.jobProperties.put("activationTarget", properties.getOrDefault("activationTarget","publish"));
		// The job ID is set later by the executor, once the job ID is known.
		this.jobId="";		
	}

	/**
	 * @return the jobProperties
	 */
	public Map<String, Object> getJobProperties() {
		return jobProperties;
	}
	
	public String getUser() {
		return (String) this.jobProperties.getOrDefault("user","");
	}
	
	public String getJsonString() {
		return (String) this.jobProperties.getOrDefault("jsonStr","");
	}
	

	public String getActivationTarget() {
		return (String) this.jobProperties.getOrDefault("activationTarget","publish");
	}
	
	public String getTrackProgress() {
		return (String) this.jobProperties.getOrDefault("trackProgress","");
	}
	
	/**
	 * @return the jobId
	 */
	public String getJobId() {
		return jobId;
	}

	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	
	
	
}
