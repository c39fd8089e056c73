package com.adobe.fmdita.output;

import lombok.Getter;
import lombok.Setter;

/**
 * What a publishing server task generates: source, output, preset and the PDF settings of the preset.
 */
@Getter
@Setter
public class FMPSTaskData {

	private String sourceFile;
	private String outputFile;
	private String pdfFileName;
	private OutputType outputType;
	private String outputformat;
	private String fmpsPreset;
	private String ditaValPath;
	private String baseLineName;
	private boolean useBaseline;
	private String roboSettingsFile;

	private String pdfOptions;
	private Boolean pdfTagged;
	private Boolean pdfReviewOnly;
	private Boolean pdfForEachfile;
	private Boolean pdfNameddestination;
	private Long pdfOpenPage;
	private String pdfRegmark;
	private String pdfPageRange;
	private Long pdfStart;
	private Long pdfEnd;
	private String pdfZoomLevel;
	private Double pdfPageWidth;
	private Double pdfPageHeight;
	private boolean pdfCmykTorgb;
	private boolean pdfBookmarks;
	private String pdfBookmarkLevelType;
	private String pdfBookmarkSource;
	private String pdfBookmarkArticles;
	private boolean pdfBookmarkDisplayTags;
}
