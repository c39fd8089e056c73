package com.adobe.fmdita.output;

/**
 * Fixed properties of an output type: file extension of the generated file, DITA-OT transtype and
 * output format of the publishing server.
 */
public class PresetProperties {

	/**
	 * Empty when the output is not one file, as for NATIVE_AEMSITE and DITA.
	 */
	public final String extension;
	public final String ditaotTransType;
	public final String fmTaskOutputFormat;

	public PresetProperties(String extension, String ditaotTransType, String fmTaskOutputFormat) {
		this.extension = extension;
		this.ditaotTransType = ditaotTransType;
		this.fmTaskOutputFormat = fmTaskOutputFormat;
	}
}
