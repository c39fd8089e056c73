/*
 * Holds the settings for one Node.js renderer run, and every setter stores its value and returns
 * this, so a run can be described in one chained expression. Paths are plain strings, with no
 * check that they exist or are absolute. Strings read null and the flag false until set.
 */
package com.adobe.guides.core.dto;

/**
 * One run of the Node.js renderer: where it is, what it reads and where it writes.
 */
public class NodeJsDto {

	private String diskNodeJsDirectory;
	private String nodeBinaryPath;
	private String buildJsPath;
	private String outputDir;
	private String tempFilesDir;
	private String presetName;
	private String rhpjPath;
	private String logFilePath;
	private String ditaOtOutputDir;
	/**
	 * False until set; nothing in this class ties it to ditaOtOutputDir or ditaOtTempFilesDir,
	 * which can be set whatever it holds.
	 */
	private boolean ditaOtEnabled;
	private String ditaOtTempFilesDir;
	private String diskDitaMapPath;
	/**
	 * Set independently of diskDitaMapPath, so it may stay null while the main map path is set.
	 */
	private String secondaryDitaMapDiskPath;
	/**
	 * Options kept as one unparsed string.
	 */
	private String nodeJsOptions;

	public String getDiskNodeJsDirectory() {
		return diskNodeJsDirectory;
	}

	public NodeJsDto setDiskNodeJsDirectory(String diskNodeJsDirectory) {
		this.diskNodeJsDirectory = diskNodeJsDirectory;
		return this;
	}

	public String getNodeBinaryPath() {
		return nodeBinaryPath;
	}

	public NodeJsDto setNodeBinaryPath(String nodeBinaryPath) {
		this.nodeBinaryPath = nodeBinaryPath;
		return this;
	}

	public String getBuildJsPath() {
		return buildJsPath;
	}

	public NodeJsDto setBuildJsPath(String buildJsPath) {
		this.buildJsPath = buildJsPath;
		return this;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public NodeJsDto setOutputDir(String outputDir) {
		this.outputDir = outputDir;
		return this;
	}

	public String getTempFilesDir() {
		return tempFilesDir;
	}

	public NodeJsDto setTempFilesDir(String tempFilesDir) {
		this.tempFilesDir = tempFilesDir;
		return this;
	}

	public String getPresetName() {
		return presetName;
	}

	public NodeJsDto setPresetName(String presetName) {
		this.presetName = presetName;
		return this;
	}

	public String getRhpjPath() {
		return rhpjPath;
	}

	public NodeJsDto setRhpjPath(String rhpjPath) {
		this.rhpjPath = rhpjPath;
		return this;
	}

	public String getLogFilePath() {
		return logFilePath;
	}

	public NodeJsDto setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
		return this;
	}

	public String getDitaOtOutputDir() {
		return ditaOtOutputDir;
	}

	public NodeJsDto setDitaOtOutputDir(String ditaOtOutputDir) {
		this.ditaOtOutputDir = ditaOtOutputDir;
		return this;
	}

	public boolean isDitaOtEnabled() {
		return ditaOtEnabled;
	}

	/**
	 * Returns this like the other setters, so the flag can be set anywhere in a chain.
	 */
	public NodeJsDto setDitaOtEnabled(boolean ditaOtEnabled) {
		this.ditaOtEnabled = ditaOtEnabled;
		return this;
	}

	public String getDitaOtTempFilesDir() {
		return ditaOtTempFilesDir;
	}

	public NodeJsDto setDitaOtTempFilesDir(String ditaOtTempFilesDir) {
		this.ditaOtTempFilesDir = ditaOtTempFilesDir;
		return this;
	}

	public String getDiskDitaMapPath() {
		return diskDitaMapPath;
	}

	public NodeJsDto setDiskDitaMapPath(String diskDitaMapPath) {
		this.diskDitaMapPath = diskDitaMapPath;
		return this;
	}

	public String getSecondaryDitaMapDiskPath() {
		return secondaryDitaMapDiskPath;
	}

	public NodeJsDto setSecondaryDitaMapDiskPath(String secondaryDitaMapDiskPath) {
		this.secondaryDitaMapDiskPath = secondaryDitaMapDiskPath;
		return this;
	}

	public String getNodeJsOptions() {
		return nodeJsOptions;
	}

	public NodeJsDto setNodeJsOptions(String nodeJsOptions) {
		this.nodeJsOptions = nodeJsOptions;
		return this;
	}
}
