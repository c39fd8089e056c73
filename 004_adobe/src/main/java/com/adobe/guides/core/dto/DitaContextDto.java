/*
 * Mutable settings holder whose setters return this for chaining; both arrays are stored and
 * handed back as the same objects, not copies, and every field is null until set.
 */
package com.adobe.guides.core.dto;

/**
 * The DITA-OT installation settings: environment variables, the ant script, the build file and extra libraries.
 */
public class DitaContextDto {

	private String[] envVars;
	private String antScript;
	private String buildXML;
	private String[] libs;

	public String[] getEnvVars() {
		return envVars;
	}

	public DitaContextDto setEnvVars(String[] envVars) {
		this.envVars = envVars;
		return this;
	}

	public String getAntScript() {
		return antScript;
	}

	public DitaContextDto setAntScript(String antScript) {
		this.antScript = antScript;
		return this;
	}

	public String getBuildXML() {
		return buildXML;
	}

	public DitaContextDto setBuildXML(String buildXML) {
		this.buildXML = buildXML;
		return this;
	}

	public String[] getLibs() {
		return libs;
	}

	public DitaContextDto setLibs(String[] libs) {
		this.libs = libs;
		return this;
	}
}
