/*
 * Collects the system-status data returned by the controller: build key/value pairs, bundle names
 * split by state, environment flags, the AEM version and optional cloud build details. Adders and
 * setters return this for chaining. The collection getters return new copies, so changing a
 * returned map or list leaves this object unchanged.
 */
package com.adobe.dxml.status.dto;

import com.fasterxml.jackson.annotation.JsonGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DxmlStatusDto {

	/**
	 * A repeated key replaces the earlier value.
	 */
	private final Map<String, String> buildDetails = new HashMap<>();
	private final List<String> activeBundles = new ArrayList<>();
	private final List<String> inactiveBundles = new ArrayList<>();
	private boolean isCloud;
	private boolean isUuid;
	private String aemVersion;
	private boolean isMicroserviceEnabled;
	/**
	 * Null on non-cloud instances, where getCloudEnvironmentVariables clears it.
	 */
	private CloudBuildDetailsDto cloudBuildDetails;

	public DxmlStatusDto addKeyValue(String key, String value) {
		this.buildDetails.put(key, value);
		return this;
	}

	public DxmlStatusDto addActiveBundle(String bundleName) {
		this.activeBundles.add(bundleName);
		return this;
	}

	public DxmlStatusDto addInactiveBundle(String bundleName) {
		this.inactiveBundles.add(bundleName);
		return this;
	}

	/**
	 * The copy is typed Map<String, Object> although every value put in is a String.
	 */
	public Map<String, Object> getBuildDetails() {
		return new HashMap<String, Object>(buildDetails);
	}

	public List<String> getActiveBundles() {
		return new ArrayList<>(activeBundles);
	}

	public List<String> getInactiveBundles() {
		return new ArrayList<>(inactiveBundles);
	}

	/**
	 * Without this name, Jackson would derive the property name "cloud" from an is-prefixed
	 * boolean getter; the annotation keeps "isCloud" in the JSON. The same applies to isUuid and
	 * isMicroserviceEnabled.
	 */
	@JsonGetter("isCloud")
	public boolean isCloud() {
		return isCloud;
	}

	public DxmlStatusDto setCloud(boolean cloud) {
		this.isCloud = cloud;
		return this;
	}

	@JsonGetter("isUuid")
	public boolean isUuid() {
		return isUuid;
	}

	public DxmlStatusDto setUuid(boolean uuid) {
		this.isUuid = uuid;
		return this;
	}

	public String getAemVersion() {
		return aemVersion;
	}

	public DxmlStatusDto setAemVersion(String aemVersion) {
		this.aemVersion = aemVersion;
		return this;
	}

	public DxmlStatusDto setCloudBuildDetails(CloudBuildDetailsDto cloudBuildDetails) {
		this.cloudBuildDetails = cloudBuildDetails;
		return this;
	}

	public CloudBuildDetailsDto getCloudBuildDetails() {
		return cloudBuildDetails;
	}
	
	@JsonGetter("isMicroserviceEnabled")
	public boolean isMicroserviceEnabled() {
		return isMicroserviceEnabled;
	}

	public DxmlStatusDto setMicroserviceEnabled(boolean microserviceEnabled) {
		isMicroserviceEnabled = microserviceEnabled;
		return this;
	}
}
