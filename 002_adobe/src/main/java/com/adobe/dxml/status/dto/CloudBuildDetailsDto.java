/*
 * Carries the cloud build and environment values read from environment variables, plus program and
 * environment ids split out of the service name. Every setter returns this, so
 * DxmlPackageDetailsService.getCloudEnvironmentVariables can fill the whole object in one chain.
 * Fields start as null. When filled that way, an unset or empty variable becomes an empty string
 * rather than null.
 */
package com.adobe.dxml.status.dto;

public class CloudBuildDetailsDto {

	private String aemProgram;
	private String aemReleaseId;
	private String aemEnvType;
	/**
	 * Not read from a variable: it is the third dash-separated token of aemService with a leading
	 * "e" removed, so "cm-p123-e456" gives "456".
	 */
	private String environmentId;
	private String aemCmType;
	private String aemEnvName;
	/**
	 * Read from the variable named aemInstanceId.
	 */
	private String aemInstanceId;
	private String aemAddons;
	/**
	 * The service name; getProgramAndEnvironment splits it into programId and environmentId, and
	 * on cloud getUserHash appends it to the user id before hashing.
	 */
	private String aemService;
	private String aemImsOrg;
	/**
	 * The second dash-separated token of aemService with a leading "p" removed, so "cm-p123-e456"
	 * gives "123". If the name has fewer than three tokens, this is an empty string.
	 */
	private String programId;
	private String productinfoVersion;

	public String getAemProgram() {
		return aemProgram;
	}

	/**
	 * Returns this so calls can be chained. The same pattern holds for every setter in this class.
	 */
	public CloudBuildDetailsDto setAemProgram(String aemProgram) {
		this.aemProgram = aemProgram;
		return this;
	}

	public String getAemReleaseId() {
		return aemReleaseId;
	}

	public CloudBuildDetailsDto setAemReleaseId(String aemReleaseId) {
		this.aemReleaseId = aemReleaseId;
		return this;
	}

	public String getAemEnvType() {
		return aemEnvType;
	}

	public CloudBuildDetailsDto setAemEnvType(String aemEnvType) {
		this.aemEnvType = aemEnvType;
		return this;
	}

	public String getEnvironmentId() {
		return environmentId;
	}

	public CloudBuildDetailsDto setEnvironmentId(String environmentId) {
		this.environmentId = environmentId;
		return this;
	}

	public String getAemCmType() {
		return aemCmType;
	}

	public CloudBuildDetailsDto setAemCmType(String aemCmType) {
		this.aemCmType = aemCmType;
		return this;
	}

	public String getAemEnvName() {
		return aemEnvName;
	}

	public CloudBuildDetailsDto setAemEnvName(String aemEnvName) {
		this.aemEnvName = aemEnvName;
		return this;
	}

	public String getAemInstanceId() {
		return aemInstanceId;
	}

	public CloudBuildDetailsDto setAemInstanceId(String aemInstanceId) {
		this.aemInstanceId = aemInstanceId;
		return this;
	}

	public String getAemAddons() {
		return aemAddons;
	}

	public CloudBuildDetailsDto setAemAddons(String aemAddons) {
		this.aemAddons = aemAddons;
		return this;
	}

	public String getAemService() {
		return aemService;
	}

	public CloudBuildDetailsDto setAemService(String aemService) {
		this.aemService = aemService;
		return this;
	}

	public String getAemImsOrg() {
		return aemImsOrg;
	}

	public CloudBuildDetailsDto setAemImsOrg(String aemImsOrg) {
		this.aemImsOrg = aemImsOrg;
		return this;
	}

	public String getProgramId() {
		return programId;
	}

	public CloudBuildDetailsDto setProgramId(String programId) {
		this.programId = programId;
		return this;
	}

	public String getProductinfoVersion() {
		return productinfoVersion;
	}

	public CloudBuildDetailsDto setProductinfoVersion(String productinfoVersion) {
		this.productinfoVersion = productinfoVersion;
		return this;
	}
}
