/*
 * Collects the values for one DITA-OT run in a fluent style: each setter is named after its field
 * with no set prefix and returns this, while reads go through get methods. No field has a default,
 * and nothing is derived or checked, so anything not set reads as null.
 */
package com.adobe.guides.core.dto;

/**
 * One DITA-OT run: installation, input map and ditaval, output folder and type, extra arguments, the argument template and where errors and the output path go.
 */
public class DitaOtDetailsDto {

	/**
	 * Held by reference, so later changes to the DitaContextDto object show through here.
	 */
	private DitaContextDto ditaOtContext;
	private String diskDitaOTDirectory;
	private String diskDitaMapPath;
	private String diskDitaValPath;
	private String outputDir;
	private String outputTypeStr;
	/**
	 * Extra arguments kept as one string; nothing here splits or quotes them.
	 */
	private String ditaotargs;
	private String osCmdArgs;
	private String errorFile;
	private String diskUniqueDirectory;
	private String outputPathFile;
	private String itemSeparator;

	public DitaContextDto getDitaOtContext() {
		return ditaOtContext;
	}

	/**
	 * Because these setters lack the set prefix, JavaBeans introspection sees every property of
	 * this class as read-only.
	 */
	public DitaOtDetailsDto ditaOtContext(DitaContextDto ditaOtContext) {
		this.ditaOtContext = ditaOtContext;
		return this;
	}

	public String getDiskDitaOTDirectory() {
		return diskDitaOTDirectory;
	}

	public DitaOtDetailsDto diskDitaOTDirectory(String diskDitaOTDirectory) {
		this.diskDitaOTDirectory = diskDitaOTDirectory;
		return this;
	}

	public String getDiskDitaMapPath() {
		return diskDitaMapPath;
	}

	public DitaOtDetailsDto diskDitaMapPath(String diskDitaMapPath) {
		this.diskDitaMapPath = diskDitaMapPath;
		return this;
	}

	public String getDiskDitaValPath() {
		return diskDitaValPath;
	}

	public DitaOtDetailsDto diskDitaValPath(String diskDitaValPath) {
		this.diskDitaValPath = diskDitaValPath;
		return this;
	}

	public String getOutputDir() {
		return outputDir;
	}

	public DitaOtDetailsDto outputDir(String outputDir) {
		this.outputDir = outputDir;
		return this;
	}

	public String getOutputTypeStr() {
		return outputTypeStr;
	}

	public DitaOtDetailsDto outputTypeStr(String outputTypeStr) {
		this.outputTypeStr = outputTypeStr;
		return this;
	}

	public String getDitaotargs() {
		return ditaotargs;
	}

	public DitaOtDetailsDto ditaotargs(String ditaotargs) {
		this.ditaotargs = ditaotargs;
		return this;
	}

	public String getOsCmdArgs() {
		return osCmdArgs;
	}

	public DitaOtDetailsDto osCmdArgs(String osCmdArgs) {
		this.osCmdArgs = osCmdArgs;
		return this;
	}

	public String getErrorFile() {
		return errorFile;
	}

	public DitaOtDetailsDto errorFile(String errorFile) {
		this.errorFile = errorFile;
		return this;
	}

	public String getDiskUniqueDirectory() {
		return diskUniqueDirectory;
	}

	public DitaOtDetailsDto diskUniqueDirectory(String diskUniqueDirectory) {
		this.diskUniqueDirectory = diskUniqueDirectory;
		return this;
	}

	public String getOutputPathFile() {
		return outputPathFile;
	}

	public DitaOtDetailsDto outputPathFile(String outputPathFile) {
		this.outputPathFile = outputPathFile;
		return this;
	}

	public String getItemSeparator() {
		return itemSeparator;
	}

	/**
	 * Stored as given; a null or empty separator is not replaced by any default here.
	 */
	public DitaOtDetailsDto itemSeparator(String itemSeparator) {
		this.itemSeparator = itemSeparator;
		return this;
	}
}
