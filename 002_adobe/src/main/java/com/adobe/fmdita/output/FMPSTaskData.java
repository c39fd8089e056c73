/*
 * Keeps the settings of one publishing server task as a mutable bean. Each setter stores its
 * argument as given and each getter returns it, with no checks, conversions or defaults beyond
 * Java's own field defaults. Nothing here orders the calls or ties one field to another, so
 * callers read back exactly what they set.
 */
package com.adobe.fmdita.output;

/**
 * What a publishing server task generates: source, output, preset and the PDF settings of the preset.
 */
public class FMPSTaskData {

	private String sourceFile;
	private String outputFile;
	private String pdfFileName;
	/**
	 * Kept apart from outputformat: setting either never changes the other, and nothing here
	 * checks that they agree.
	 */
	private OutputType outputType;
	private String outputformat;
	private String fmpsPreset;
	private String ditaValPath;
	private String baseLineName;
	/**
	 * A primitive that starts false; baseLineName is stored and returned whatever this flag holds.
	 */
	private boolean useBaseline;
	private String roboSettingsFile;

	private String pdfOptions;
	/**
	 * The boxed Boolean, Long and Double PDF fields start as null, so a caller can tell a setting
	 * that was never given from false or 0. The primitive boolean fields below cannot hold that
	 * state and start as false.
	 */
	private Boolean pdfTagged;
	private Boolean pdfReviewOnly;
	private Boolean pdfForEachfile;
	private Boolean pdfNameddestination;
	private Long pdfOpenPage;
	private String pdfRegmark;
	/**
	 * The range text sits next to pdfStart and pdfEnd with no link between them: none is derived
	 * from the others, and a start after the end is accepted as given.
	 */
	private String pdfPageRange;
	private Long pdfStart;
	private Long pdfEnd;
	private String pdfZoomLevel;
	/**
	 * Width and height are independent Doubles, each null until set; no unit is applied or checked
	 * here.
	 */
	private Double pdfPageWidth;
	private Double pdfPageHeight;
	/**
	 * From here the settings are primitives and read back false when never set.
	 */
	private boolean pdfCmykTorgb;
	private boolean pdfBookmarks;
	private String pdfBookmarkLevelType;
	private String pdfBookmarkSource;
	private String pdfBookmarkArticles;
	private boolean pdfBookmarkDisplayTags;

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public String getPdfFileName() {
		return pdfFileName;
	}

	public void setPdfFileName(String pdfFileName) {
		this.pdfFileName = pdfFileName;
	}

	public OutputType getOutputType() {
		return outputType;
	}

	public void setOutputType(OutputType outputType) {
		this.outputType = outputType;
	}

	public String getOutputformat() {
		return outputformat;
	}

	public void setOutputformat(String outputformat) {
		this.outputformat = outputformat;
	}

	public String getFmpsPreset() {
		return fmpsPreset;
	}

	public void setFmpsPreset(String fmpsPreset) {
		this.fmpsPreset = fmpsPreset;
	}

	public String getDitaValPath() {
		return ditaValPath;
	}

	public void setDitaValPath(String ditaValPath) {
		this.ditaValPath = ditaValPath;
	}

	public String getBaseLineName() {
		return baseLineName;
	}

	public void setBaseLineName(String baseLineName) {
		this.baseLineName = baseLineName;
	}

	public boolean isUseBaseline() {
		return useBaseline;
	}

	public void setUseBaseline(boolean useBaseline) {
		this.useBaseline = useBaseline;
	}

	public String getRoboSettingsFile() {
		return roboSettingsFile;
	}

	public void setRoboSettingsFile(String roboSettingsFile) {
		this.roboSettingsFile = roboSettingsFile;
	}

	public String getPdfOptions() {
		return pdfOptions;
	}

	public void setPdfOptions(String pdfOptions) {
		this.pdfOptions = pdfOptions;
	}

	/**
	 * Returns null when pdfTagged was never set, so unboxing it, as in if (getPdfTagged()), throws
	 * NullPointerException; Boolean.TRUE.equals(getPdfTagged()) treats null as false.
	 */
	public Boolean getPdfTagged() {
		return pdfTagged;
	}

	public void setPdfTagged(Boolean pdfTagged) {
		this.pdfTagged = pdfTagged;
	}

	public Boolean getPdfReviewOnly() {
		return pdfReviewOnly;
	}

	public void setPdfReviewOnly(Boolean pdfReviewOnly) {
		this.pdfReviewOnly = pdfReviewOnly;
	}

	public Boolean getPdfForEachfile() {
		return pdfForEachfile;
	}

	public void setPdfForEachfile(Boolean pdfForEachfile) {
		this.pdfForEachfile = pdfForEachfile;
	}

	public Boolean getPdfNameddestination() {
		return pdfNameddestination;
	}

	public void setPdfNameddestination(Boolean pdfNameddestination) {
		this.pdfNameddestination = pdfNameddestination;
	}

	/**
	 * Null until set; assigning the result to a long unboxes it and throws NullPointerException in
	 * that case.
	 */
	public Long getPdfOpenPage() {
		return pdfOpenPage;
	}

	public void setPdfOpenPage(Long pdfOpenPage) {
		this.pdfOpenPage = pdfOpenPage;
	}

	public String getPdfRegmark() {
		return pdfRegmark;
	}

	public void setPdfRegmark(String pdfRegmark) {
		this.pdfRegmark = pdfRegmark;
	}

	public String getPdfPageRange() {
		return pdfPageRange;
	}

	public void setPdfPageRange(String pdfPageRange) {
		this.pdfPageRange = pdfPageRange;
	}

	/**
	 * Returns the Long as set, null included; it is not compared with getPdfEnd.
	 */
	public Long getPdfStart() {
		return pdfStart;
	}

	public void setPdfStart(Long pdfStart) {
		this.pdfStart = pdfStart;
	}

	public Long getPdfEnd() {
		return pdfEnd;
	}

	public void setPdfEnd(Long pdfEnd) {
		this.pdfEnd = pdfEnd;
	}

	public String getPdfZoomLevel() {
		return pdfZoomLevel;
	}

	public void setPdfZoomLevel(String pdfZoomLevel) {
		this.pdfZoomLevel = pdfZoomLevel;
	}

	public Double getPdfPageWidth() {
		return pdfPageWidth;
	}

	public void setPdfPageWidth(Double pdfPageWidth) {
		this.pdfPageWidth = pdfPageWidth;
	}

	public Double getPdfPageHeight() {
		return pdfPageHeight;
	}

	public void setPdfPageHeight(Double pdfPageHeight) {
		this.pdfPageHeight = pdfPageHeight;
	}

	public boolean isPdfCmykTorgb() {
		return pdfCmykTorgb;
	}

	public void setPdfCmykTorgb(boolean pdfCmykTorgb) {
		this.pdfCmykTorgb = pdfCmykTorgb;
	}

	public boolean isPdfBookmarks() {
		return pdfBookmarks;
	}

	public void setPdfBookmarks(boolean pdfBookmarks) {
		this.pdfBookmarks = pdfBookmarks;
	}

	public String getPdfBookmarkLevelType() {
		return pdfBookmarkLevelType;
	}

	public void setPdfBookmarkLevelType(String pdfBookmarkLevelType) {
		this.pdfBookmarkLevelType = pdfBookmarkLevelType;
	}

	public String getPdfBookmarkSource() {
		return pdfBookmarkSource;
	}

	public void setPdfBookmarkSource(String pdfBookmarkSource) {
		this.pdfBookmarkSource = pdfBookmarkSource;
	}

	public String getPdfBookmarkArticles() {
		return pdfBookmarkArticles;
	}

	public void setPdfBookmarkArticles(String pdfBookmarkArticles) {
		this.pdfBookmarkArticles = pdfBookmarkArticles;
	}

	public boolean isPdfBookmarkDisplayTags() {
		return pdfBookmarkDisplayTags;
	}

	public void setPdfBookmarkDisplayTags(boolean pdfBookmarkDisplayTags) {
		this.pdfBookmarkDisplayTags = pdfBookmarkDisplayTags;
	}
}
