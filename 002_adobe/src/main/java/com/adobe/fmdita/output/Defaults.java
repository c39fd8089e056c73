package com.adobe.fmdita.output;

/**
 * Default values of output preset settings not stored on the preset node.
 */
public final class Defaults {

	private static final String DEFAULT_AEMSITE_DESIGN = "/libs/fmdita/config/templates/default";

	/** Home folder of the host on disk; set by the publish workflow when it starts. */
	public static String slingHome;

	public static final boolean OUTPUT_PERFORM_POST_PUBLISH = false;
	public static final boolean OUTPUT_CLEAN_TEMP_FILES = true;
	public static final boolean OUTPUT_USE_BASELINE = false;
	public static final boolean RETAIN_TEMP_FILES_DEFAULT = false;
	public static final boolean ENABLE_VERSIONING = true;

	public static final boolean AEMSITEOP_GENERATE_TOC = true;
	public static final boolean AEMSITEOP_GENERATE_BC = true;
	public static final boolean AEMSITEOP_GENERATE_SPLIT_PDF = false;
	public static final boolean AEMSITEOP_DELETE_ORPHAN = false;
	public static final boolean AEMSITEOP_DELETE_ORPHAN_MERGED = false;
	public static final boolean AEMSITEOP_PASS_DITAMAP_METADATA = false;
	/**
	 * Existing pages are reused by default.
	 */
	public static final PageOverwriteStrategy AEMSITEOP_OVERWRITE_STRATEGY = PageOverwriteStrategy.ReuseExisting;
	public static final boolean AEMSITE_ENABLE_CONVERSATIONAL_SEARCH = false;

	public static final boolean PDFOP_PDFTAGGED = false;
	public static final boolean PDF_REVIEWONLY = false;
	public static final boolean PDF_PDFFOREACHFILE = false;
	public static final boolean PDF_PDFNAMEDDESTINATION = false;
	public static final boolean PDF_BOOKMARKDISPLAYTAG = false;
	/**
	 * The PDF opens at page 1 by default.
	 */
	public static final long PDF_PDFOPENPAGE = 1L;
	/** Page range 0..0 means all pages. */
	public static final long PDF_PDFSTART = 0L;
	public static final long PDF_PDFEND = 0L;
	/** 0 keeps the page size of the template. */
	public static final double PDF_PDFPAGEWIDTH = 0.0;
	public static final double PDF_PDFPAGEHEIGHT = 0.0;

	private Defaults() {
	}

	public static String getDefaultAEMSiteDesign() {
		return DEFAULT_AEMSITE_DESIGN;
	}
}
