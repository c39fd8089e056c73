/*
 * Mutable holder for every setting a publish run needs, readable from JSON by Jackson. The
 * constructor fills defaults, and fromOutput overlays the values a Preset carries. Fields the
 * preset does not set keep their constructor defaults. The generation mapper is kept out of JSON
 * and must be set through its setter after building or deserialising.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.Defaults;
import com.adobe.fmdita.output.GenerationMapper;
import com.adobe.fmdita.output.IncrementalPublishFilelist;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.PageOverwriteStrategy;
import com.adobe.fmdita.output.Preset;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang.StringUtils;

/**
 * Unknown JSON keys are skipped, so input with extra fields still maps onto this class instead of
 * failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishContext {

  public String serverName;
  public String serverPort;
  public IncrementalPublishFilelist fileList;
  public String sourcePath;
  public String targetPath;
  public String siteName;
  public String templatePath;
  public String ditavalPath;
  /**
   * Holds several ditaval paths; fromOutput falls back to the single ditavalPath when the preset
   * gives none.
   */
  public String[] ditaValPathList;
  public String searchScope;
  public String pdfGenerator;
  public Boolean cleanTempFiles;
  public Boolean retainTempFiles;
  public Boolean useBaseline;
  public String baselineName;
  public Boolean deleteorphanpages;
  public Boolean passDITAMapMetadata;

  public String pdfoptions;
  public Boolean pdftagged;
  public Boolean pdfreviewonly;
  public Boolean pdfforeachfile;
  public Boolean pdfnameddestination;
  public Long pdfopenpage;
  public String pdfregmark;
  public String pdfpagerange;
  public Long pdfstart;
  public Long pdfend;
  public String pdfzoomlevel;
  public Double pdfpagewidth;
  public Double pdfpageheight;
  public boolean pdfcmyktorgb;
  public boolean pdfbookmarks;
  public String pdfbookmarkleveltype;
  public String pdfbookmarksource;
  public String pdfbookmarkarticles;
  public boolean pdfbookmarkdisplaytags;
  public String robosettingsfile;

  public Boolean generateTOC;
  public Boolean generateBreadcrumbs;
  public PageOverwriteStrategy overwriteStrategy;
  public Boolean generateSplitPDF;
  public String splitPDFDirectory;
  public String customTransName;
  public String ditaOtCmdArgs;

  public String productname;
  public String producttype;
  public String productsnr;
  public String productimage;

  public String packageIdentifier;
  public String searchPagePath;
  public String landingPagePath;
  public String publishedTopics;
  public String originalTopics;
  /**
   * The constructor overwrites this with "", so a constructed instance never keeps null here.
   */
  public String parentDitamap = null;
  public boolean publishDitamapTopics;

  public OutputType outputType;
  public String[] metadataList;
  /**
   * Excluded from JSON in both directions, so a deserialised context has no mapper until
   * setGenerationMapper is called.
   */
  @JsonIgnore
  private GenerationMapper generationMapper;
  public PublishSettings publishSettings;

  /**
   * The server fields, fileList, ditaValPathList, the product fields and packageIdentifier get no
   * value here and stay null.
   */
  public PublishContext() {
    this.sourcePath = "";
    this.targetPath = "/content/output/sites";
    this.siteName = "";
    this.templatePath = Defaults.getDefaultAEMSiteDesign();
    this.ditavalPath = "";
    this.searchScope = "local";
    this.pdfGenerator = "ditaot";
    this.cleanTempFiles = Defaults.OUTPUT_CLEAN_TEMP_FILES;
    this.retainTempFiles = Defaults.RETAIN_TEMP_FILES_DEFAULT;
    this.useBaseline = Defaults.OUTPUT_USE_BASELINE;
    this.baselineName = "";
    this.deleteorphanpages = Defaults.AEMSITEOP_DELETE_ORPHAN;
    this.passDITAMapMetadata = Defaults.AEMSITEOP_PASS_DITAMAP_METADATA;

    this.pdfoptions = "High Quality Print";
    this.pdftagged = Defaults.PDFOP_PDFTAGGED;
    this.pdfreviewonly = Defaults.PDF_REVIEWONLY;
    this.pdfforeachfile = Defaults.PDF_PDFFOREACHFILE;
    this.pdfnameddestination = Defaults.PDF_PDFNAMEDDESTINATION;
    this.pdfopenpage = Defaults.PDF_PDFOPENPAGE;
    this.pdfregmark = "NO_REG_MARKS";
    this.pdfpagerange = "ALL";
    this.pdfstart = Defaults.PDF_PDFSTART;
    this.pdfend = Defaults.PDF_PDFEND;
    this.pdfzoomlevel = "DEFAULT";
    this.pdfpagewidth = Defaults.PDF_PDFPAGEWIDTH;
    this.pdfpageheight = Defaults.PDF_PDFPAGEHEIGHT;
    this.pdfcmyktorgb = false;
    this.pdfbookmarks = false;
    this.pdfbookmarkleveltype = "NONE";
    this.pdfbookmarksource = "PARAGRAPHS";
    this.pdfbookmarkarticles = "THREAD_BY_TEXT";
    this.pdfbookmarkdisplaytags = Defaults.PDF_BOOKMARKDISPLAYTAG;
    this.robosettingsfile = "";
    // Starts as an empty array, though fromOutput replaces it with whatever the preset holds.
    this.metadataList = new String [0];

    this.generateTOC = Defaults.AEMSITEOP_GENERATE_TOC;
    this.generateBreadcrumbs = Defaults.AEMSITEOP_GENERATE_BC;
    this.overwriteStrategy = Defaults.AEMSITEOP_OVERWRITE_STRATEGY;
    this.generateSplitPDF = Defaults.AEMSITEOP_GENERATE_SPLIT_PDF;
    this.splitPDFDirectory = "/content/dam";

    this.searchPagePath = "";
    this.landingPagePath = "";
    this.publishedTopics = "";
    this.originalTopics = "";
    this.parentDitamap = "";
    this.publishDitamapTopics = false;

    this.customTransName = "";
    this.ditaOtCmdArgs = "";
    this.outputType = OutputType.AEMSITE;
    this.publishSettings = new PublishSettings();
  }

  /**
   * Only the fields assigned below come from the preset. The PDF, product and search-page settings
   * keep their constructor defaults.
   */
  public static PublishContext fromOutput(Preset output) {
    PublishContext context = new PublishContext();

    context.outputType = output.outputType;
    context.targetPath = output.targetPath;
    context.ditavalPath = output.ditaValPath;
    context.ditaValPathList = output.ditaValPathList;
    // If the preset gives a null or empty list and ditavalPath is "/content/dam/a.ditaval", the
    // list becomes that one path. A blank ditavalPath leaves the list as the preset gave it.
    if ((context.ditaValPathList == null || context.ditaValPathList.length == 0)
        && (!StringUtils.isBlank(context.ditavalPath))) {
      context.ditaValPathList = new String[1];
      context.ditaValPathList[0] = context.ditavalPath;
    }
    context.siteName = output.siteName;
    context.templatePath = output.templatePath;
    context.searchScope = output.searchScope;
    context.generateTOC = output.generateTOC;
    context.generateBreadcrumbs = output.generateBreadcrumbs;
    context.overwriteStrategy = output.overwriteStrategy;
    context.generateSplitPDF = output.generateSplitPDF;
    context.splitPDFDirectory = output.splitPDFDirectory;
    context.customTransName = output.customTransName;
    context.ditaOtCmdArgs = output.ditaOtCmdArgs;
    context.cleanTempFiles = output.cleanTempFiles;
    context.retainTempFiles = output.retainTempFiles;
    context.deleteorphanpages = output.deleteorphanpages;
    context.useBaseline = output.useBaseline;
    context.baselineName = output.baselineName;
    context.metadataList = output.metadataList;
    context.passDITAMapMetadata = output.passDITAMapMetadata;

    return context;
  }

  /**
   * The mapper lives only in memory on this object; it is not part of the serialised context.
   */
  public GenerationMapper getGenerationMapper() {
    return generationMapper;
  }

  public void setGenerationMapper(GenerationMapper generationMapper) {
    this.generationMapper = generationMapper;
  }
}
