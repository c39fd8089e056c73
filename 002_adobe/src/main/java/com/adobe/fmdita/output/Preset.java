/*
 * Holds one output preset's settings and moves them between a JCR node and this object.
 * getFromNode reads the common properties, then a block of properties chosen by OutputType, each
 * with a fallback. saveToNode writes them back, but only to a node that matches this preset, and
 * returns false otherwise. For v1 presets the publish context travels as a JSON binary property
 * through readPublishContext and savePublishContext; when Environment.isUUID() is true, AEMSITE
 * presets also resolve a cross-map settings path and a PublishReferenceMapper. Static helpers find
 * preset nodes (named outputs, then presets, then folder profiles) and create and fill
 * output-history nodes under /content/fmdita/metadata/outputHistory, grouped by the source node's
 * identifier.
 */
package com.adobe.fmdita.output;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUrlUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.XUtils;
import com.adobe.guides.core.dto.PresetPublishContextDto;
import com.adobe.guides.dto.AuditInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.jcr.Binary;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;
import javax.jcr.nodetype.ConstraintViolationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores the Preset information
 * with properties such as outputType and baseline details
 */
@JsonIgnoreProperties(
    ignoreUnknown = true
)
public class Preset {
	
	
	/**
	 * Static so that the static helpers, such as readPublishContext, generateOutputHistoryNode and
	 * the history populators, can log as well as instances.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(Preset.class);
	/**
	 * Node property holding the cross-map settings path. saveToNode writes it through this
	 * constant, while fetchCrossMapSettings reads the same name as a literal, so the two must stay
	 * equal.
	 */
	public static final String CROSS_MAP_SETTING_PROP = "fmCrossMapProp";
	/**
	 * Read by getFromNode into orphanWithMergedOutput for AEMSITE and NATIVE_AEMSITE presets, and
	 * written back by saveToNode for the same two types.
	 */
	public static final String ORPHAN_PAGE_MERGED_PROP = "fmMergedOrphanDelete";
	public static final String FMDITA_OUTPUT_TITLE = "fmdita-outputTitle";
	public static final String FMDITA_TARGET_PATH = "fmdita-targetPath";
	public static final String FMDITA_CUSTOM_TRANS_NAME = "fmdita-customTransName";
	public static final String FMDITA_DITA_OT_CMD_ARGS = "fmdita-ditaOtCmdArgs";
	public static final String FMDITA_ROBOSETTINGSFILE = "fmdita-robosettingsfile";
	public static final String FMDITA = "fmdita";
	/**
	 * Used both as the node property that holds the binary JSON publish context and as the Gson
	 * key of publishContextDto, so the stored name and the serialized name agree.
	 */
	public static final String PUBLISH_CONTEXT_PRESET_PROP = "publish-context";
	public static final String ENABLE_V1_CROSS_MAP_SETTING_STRING = "enablev1crossmap";
	/**
	 * When true, the publish context lives as JSON on the preset node and
	 * readPublishContext/savePublishContext act on it; when false, both methods only log at debug
	 * level.
	 */
	@SerializedName(value = ENABLE_V1_CROSS_MAP_SETTING_STRING)
	private boolean enableV1CrossMap = false;
	private boolean isStp = false;
    /**
     * Node name of the preset. saveToNode first matches the target node's name against this; its
     * FRANKLIN branch also stores it as preset-name.
     */
    public String outputName;
    public OutputType outputType;
	public String outputTitle;
	public String ditaValPath;
	/**
	 * Null until getFromNode or saveToNode assigns it. getFromNode fills it from ditaValPath when
	 * the stored list is empty; saveToNode rewrites it for the none and preset types.
	 */
	public String[] ditaValPathList;
	/**
	 * saveToNode treats two values specially: none clears the path and list, and preset builds the
	 * list from cpName. Any other value leaves both as they are.
	 */
	public String ditaValType;
	public String targetPath;
	public AuditInfo auditInfo;
	/**
	 * Jackson skips this field; it is persisted as the two node properties handled by
	 * readFMPSPreset and saveFMPSPreset.
	 */
	@JsonIgnore
	private FMPSPreset fmpsPreset;
	public String outputExt;
	
	/*
	 * Name of the workflow to run after publishing
	 */
	public String postPublishWorkflow; 
	public Boolean performPostPublish;
	
	public Boolean cleanTempFiles;
	public Boolean enableVersioning;
	
	/**
	 * If useBaseline is set to false, named baseline with name {@link #baselineName} should not be applied
	 */
	public Boolean useBaseline;
	
	/**
	 * Name of the baseline to be used for this publish preset when
	 * {@link #useBaseline} is set to true
	 */
	public String baselineName;
	public String cpName;
	public String customTransName;
	/**
	 * Text form of fmdita-lastPublished, set by getFromNode; stays empty when that property is
	 * missing.
	 */
	public String lastPublished;
	public String lastPublishedOutputPath;
	public String lastPublishedLogs;
	public String lastPublishedPath;
	public boolean useNamedOutputMetadata;
	public boolean useArticlePath;
	
	 public String siteName;
	 public String templatePath;
	 public String searchScope;
	 public String splitPDFDirectory;
	 public Boolean generateTOC;
	 public Boolean generateBreadcrumbs;
	 /**
	  * Persisted as the enum's text. getFromNode also accepts an older boolean property, where
	  * true means DeleteExisting and false means ReuseExisting.
	  */
	 public PageOverwriteStrategy overwriteStrategy;
	 public Boolean generateSplitPDF;
	 public Boolean deleteorphanpages;
	 public Boolean passDITAMapMetadata;
	 
	 public String pageTemplatePath;
	 public String homepageTemplatePath;
	 public String searchpageTemplatePath;
	 public String folderTemplatePath;
	 
	 public String pdfGenerator;
	 public String fileName;
	 public String xmpFilePath;
	 public boolean retainTempFiles;

	 /*
	  * PDF output generation settings
	  */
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
	 public String responsiveGenerator;
	 public String epubGenerator;
	 
	 public String ditaOtCmdArgs;
	 
	 /*
     * metadata list to be passed to HTML5 TOC 
     */
	 public String[] metadataList;

	 /**
	  * Loaded from and stored to the node property profile by the FRANKLIN and SERVICENOW
	  * branches.
	  */
	 private String publishProfileId;
	 private List<String> topicsSelectedToPublish;

	 private boolean useCss;
	 private boolean useImages;
	 private boolean useReferences;
	 private boolean useTags;
	 private boolean useTitle;
		
	 private String kbName;
	 private String category;
	 private String subCategory;
	 public String topicType;
	 
	 public String outputHistoryPath;
	 
	 /**
	  * Taken from fmPresetID. When that property is absent, getFromNode makes a random UUID, so
	  * the ID only stays the same across loads once saveToNode has written it back.
	  */
	 private String presetID;
	 /**
	  * Filled by fetchCrossMapSettings and persisted by saveToNode as fmCrossMapProp.
	  */
	 private String crossMapSettingPath;
	 private boolean orphanWithMergedOutput;
	 /**
	  * The preset-* fields carry hyphenated Gson names equal to the node property names that
	  * getFromNode reads them from.
	  */
	 @SerializedName(value = "preset-data")
	 private String presetData;
	 @SerializedName(value = "preset-folderProfileID")
	 private String presetFolderProfileID;
	 @SerializedName(value = "preset-name")
	 private String presetName;
	 @SerializedName(value = "preset-type")
	 private String presetType;
	 @SerializedName(value = "preset-default")
	 public String presetDefault;
	 @SerializedName(value = "preset-publishType")
	 public String presetPublishType;

	 /**
	  * getFromNode sets this only for FRANKLIN, as branch--repo--owner; for other types it stays
	  * null unless setOutputPath is called.
	  */
	 private String outputPath;
	 private boolean createDiffOutput;
	 private String conditionMode;
	 private String conditionPreset;
	 private String diffBaseline;
	 
	 /**
	  * transient keeps this out of Java serialization and, by Gson's default, out of Gson output.
	  * For Jackson the annotations fix PublishReferenceMapperImpl as the concrete class. In the
	  * code shown it is assigned only by parseCrossMapSettings.
	  */
	 @JsonSerialize(as =  PublishReferenceMapperImpl.class)
	@JsonDeserialize(as =  PublishReferenceMapperImpl.class)
	private transient PublishReferenceMapper publishReferenceMapper;
	/**
	 * Starts as an empty PresetPublishContextDto. readPublishContext replaces it only when a
	 * non-empty stored JSON text is read.
	 */
	@SerializedName(value = PUBLISH_CONTEXT_PRESET_PROP)
    private PresetPublishContextDto publishContextDto;
	
	// for Franklin Output Preset
	private String repoPath;
	/**
	 * Neither getFromNode nor saveToNode touches this field; they map the profile property to
	 * publishProfileId. getFranklinProfile therefore returns the constructor's empty string unless
	 * a deserializer fills it.
	 */
	private String profile;
	private Boolean republishSidenav;
	private Boolean pushToFranklinLive;
	private String nodesWithClassesToConvertToBlocks;
	private String nodesToRemoveWithClasses;
	private String gitOwner;
	private String gitRepo;
	private String gitBranch;

	private String gitRootFolder;

	public String createPagenameUsing;
	public boolean enableConversationalSearch;
	private boolean flattenFiles;

	private boolean deleteOrphanPagesWithRootMap;

	/**
	 * A NATIVE_AEMSITE load starts this as an empty mutable list; other paths leave it null unless
	 * setStpConditions is called.
	 */
	private List<StpConditions> stpConditions;


	public String getPublishProfileId() {
		return publishProfileId;
	}

	/**
	 * Setters of this shape return this so calls can be chained, for example new
	 * Preset().setOutputName(name).setOutputTitle(title).
	 */
	public Preset setPublishProfileId(String publishProfileId) {
		this.publishProfileId = publishProfileId;
		return this;
	}

	public List<String> getTopicsSelectedToPublish() {
		return topicsSelectedToPublish;
	}

	public Preset setTopicsSelectedToPublish(List<String> topicsSelectedToPublish) {
		this.topicsSelectedToPublish = topicsSelectedToPublish;
		return this;
	}

	public boolean isUseCss() {
		return useCss;
	}

	public Preset setUseCss(boolean useCss) {
		this.useCss = useCss;
		return this;
	}

	public boolean isUseImages() {
		return useImages;
	}

	public Preset setUseImages(boolean useImages) {
		this.useImages = useImages;
		return this;
	}

	public boolean isUseReferences() {
		return useReferences;
	}

	public Preset setUseReferences(boolean useReferences) {
		this.useReferences = useReferences;
		return this;
	}

	public boolean isUseTags() {
		return useTags;
	}

	public Preset setUseTags(boolean useTags) {
		this.useTags = useTags;
		return this;
	}

	public boolean isUseTitle() {
		return useTitle;
	}

	public Preset setUseTitle(boolean useTitle) {
		this.useTitle = useTitle;
		return this;
	}

	public String getKbName() {
		return kbName;
	}

	public Preset setKbName(String kbName) {
		this.kbName = kbName;
		return this;
	}

	public String getCategory() {
		return category;
	}

	public Preset setCategory(String category) {
		this.category = category;
		return this;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public Preset setSubCategory(String subCategory) {
		this.subCategory = subCategory;
		return this;
	}

	public boolean isDeleteOrphanPagesWithRootMap() {
		return deleteOrphanPagesWithRootMap;
	}

	public Preset setDeleteOrphanPagesWithRootMap(boolean deleteOrphanPagesWithRootMap) {
		this.deleteOrphanPagesWithRootMap = deleteOrphanPagesWithRootMap;
		return this;
	}

	public List<StpConditions> getStpConditions() {
		return stpConditions;
	}

	public Preset setStpConditions(List<StpConditions> stpConditions) {
		this.stpConditions = stpConditions;
		return this;
	}

	/**
	 * Sets the defaults of a preset not read from a node; several of them equal the fallbacks
	 * getFromNode uses. Fields not set here, such as ditaValPathList, presetID,
	 * crossMapSettingPath, repoPath and outputPath, stay null until getFromNode or a setter fills
	 * them.
	 */
	public Preset() {
        enableV1CrossMap = false;
        publishContextDto = new PresetPublishContextDto();
        outputName = "";
        outputType = OutputType.AEMSITE;
        outputTitle = "";
        ditaValPath = "";
        ditaValType = "none";
        targetPath = "";
        
        fmpsPreset = new FMPSPreset("","");
		postPublishWorkflow = "";
		performPostPublish = false;
		cleanTempFiles = true;
		enableVersioning = false;
		enableConversationalSearch = false;
		useBaseline = false;
		baselineName = "";
		cpName = "";
		metadataList = new String[0];
		customTransName = "";
		lastPublished = "";
		lastPublishedPath = "";
		useNamedOutputMetadata = true;
		auditInfo = new AuditInfo();
		
		siteName = "";
		templatePath = "";
		searchScope = "";
		splitPDFDirectory = "/content/dam";
		generateTOC = true;
		generateBreadcrumbs = true;
		overwriteStrategy = PageOverwriteStrategy.ReuseExisting;
		generateSplitPDF = false;
		deleteorphanpages = Defaults.AEMSITEOP_DELETE_ORPHAN;
		setOrphanWithMergedOutput(Defaults.AEMSITEOP_DELETE_ORPHAN_MERGED);
		passDITAMapMetadata = Defaults.AEMSITEOP_PASS_DITAMAP_METADATA;
		pdfGenerator = "";
		fileName = "";
		xmpFilePath = "";
		retainTempFiles =false;
		
		pdfoptions = "High Quality Print";
		pdftagged = false;
		pdfreviewonly = false;
		pdfforeachfile = false;
		pdfnameddestination = false;
		pdfopenpage = 1L;
		pdfregmark = "NO_REG_MARKS";
		pdfpagerange = "ALL";
		pdfstart = 1L;
		pdfend = 1L;
		pdfzoomlevel = "DEFAULT";
		pdfpagewidth = 8.5;
		pdfpageheight = 11.0;
		pdfcmyktorgb = false;
		pdfbookmarks = false;
		pdfbookmarkleveltype = "NONE";
		pdfbookmarksource= "PARAGRAPHS";
		pdfbookmarkarticles = "THREAD_BY_TEXT";
		pdfbookmarkdisplaytags = Defaults.PDF_BOOKMARKDISPLAYTAG;
		robosettingsfile = "";
		metadataList = new String[0];
		responsiveGenerator = "";	
		ditaOtCmdArgs = "";
		
		epubGenerator = "";	
		
		outputHistoryPath = "";
		topicType = "topic";
		presetName = "";
		presetData = "";
		presetType = "";
		presetDefault = "";
		presetPublishType = "";

		profile = "";
		republishSidenav = false;
		pushToFranklinLive = false;
		nodesWithClassesToConvertToBlocks = "";
		 nodesToRemoveWithClasses = "";
		gitOwner = "";
		gitRepo = "";
		gitBranch = "";
		gitRootFolder = "";

		pageTemplatePath = "";
		searchpageTemplatePath = "";
		homepageTemplatePath = "";
		folderTemplatePath = "";
		createPagenameUsing = "";

		deleteOrphanPagesWithRootMap = false;
		flattenFiles = false;
	}
		
	/**
	 * Builds a Preset from a preset node: common properties first, then the block for its
	 * fmdita-outputType. A missing property takes the fallback shown. Stored type text that names
	 * no OutputType constant makes valueOf throw IllegalArgumentException, which is not caught
	 * here.
	 */
	public static Preset getFromNode(final Node outputNode) throws RepositoryException {
		
		Preset op = new Preset();
		
		/*
		 * Switch between v1 publish and other publish versions;
		 * when enablev1crossmap is missing it is treated as disabled
		 */
		Property versionProp = NodeUtils.getPropertyIfExists(outputNode, Preset.ENABLE_V1_CROSS_MAP_SETTING_STRING);
		// A missing enablev1crossmap counts as false; this must be read before readPublishContext
		// runs in the AEMSITE branches.
		if(versionProp!=null) {	
			op.enableV1CrossMap = versionProp.getBoolean();
		}else {
			op.enableV1CrossMap = false;
		}
				
		// Kept so updateLastPublishingAuditDetails can reopen this node later; only presets loaded
		// here carry it.
		op.repoPath = outputNode.getPath();

		// attributes at fmdita/preset level
		op.outputName = outputNode.getName();
		// Upper-cased before valueOf, so stored text such as aemsite maps to AEMSITE.
		op.outputType = OutputType.valueOf(NodeUtils.getStringProperty(outputNode, "fmdita-outputType", OutputType.AEMSITE.toString()).toUpperCase());
		// Falls back to the text of OutputType.AEMSITE when no title is stored. Trimmed, so the
		// title match and the blank-title check in saveToNode work on trimmed text.
		op.outputTitle = NodeUtils.getStringProperty(outputNode, FMDITA_OUTPUT_TITLE, OutputType.AEMSITE.toString()).trim();
		op.ditaValType = NodeUtils.getStringProperty(outputNode, "fmdita-ditavalType", "none");
		op.ditaValPath = NodeUtils.getStringProperty(outputNode, "fmdita-ditavalPath", "");
		op.ditaValPathList = NodeUtils.getStringArrayProperty(outputNode, "fmdita-ditavalPathList", new String[0]);
		
		// if ditavalPathList is undefined read value from ditavalPath and populate ditavalPathList with it
		if ((op.ditaValPathList == null || op.ditaValPathList.length == 0 ) && !StringUtils.isBlank(op.ditaValPath)) {
			// Moves a legacy single path into the list: ditavalPath /a/x.ditaval with no stored
			// list gives the one-element list [/a/x.ditaval].
			op.ditaValPathList = new String[] { op.ditaValPath };
		}

		//if ditavalPathList is empty and ditavalPath is also blank set ditavalType to 'none'
		if (op.ditaValPathList == null || op.ditaValPathList.length == 0) {
			// With neither a list nor a path, any stored type is reset to none, so the loaded
			// preset never carries a condition type with no file to apply.
			if (StringUtils.isBlank(op.ditaValPath)) op.ditaValType = "none";
		}
		
		// Replaces the constructor's empty AuditInfo with what the node records.
		op.auditInfo = AuditInfo.getAuditInfoFromNode(outputNode);

		op.postPublishWorkflow = NodeUtils.getStringProperty(outputNode, "fmdita-postPublishWorkflow", "");
		op.performPostPublish = NodeUtils.getBooleanProperty(outputNode, "fmdita-performPostPublish", Defaults.OUTPUT_PERFORM_POST_PUBLISH);
		op.cleanTempFiles = NodeUtils.getBooleanProperty(outputNode, "fmdita-cleanTempFiles", Defaults.OUTPUT_CLEAN_TEMP_FILES);

		
		op.baselineName = NodeUtils.getStringProperty(outputNode, "fmdita-baselineName", "");
		if (!StringUtils.isEmpty(op.baselineName)) {	
			// useBaseline is read only when a baseline name exists. With an empty name it keeps
			// the constructor's false, even if fmdita-useBaseline is true on the node.
			op.useBaseline = NodeUtils.getBooleanProperty(outputNode, "fmdita-useBaseline", Defaults.OUTPUT_USE_BASELINE);
		}
		
        op.cpName = NodeUtils.getStringProperty(outputNode, "fmdita-cpName", "");
        // Each load of a node without fmPresetID yields a different random ID.
        op.presetID = NodeUtils.getStringProperty(outputNode, "fmPresetID",UUID.randomUUID().toString());
        
        // Depends on the environment, not on the preset. fetchCrossMapSettings also limits itself
        // to AEMSITE, which works because outputType is already set above.
        if (op.isCrossMapSettingActive()) {
            op.fetchCrossMapSettings(outputNode);
        }
        
        op.metadataList = NodeUtils.getStringArrayProperty(outputNode, "fmdita-metadatalist", new String[0]);
        
        op.presetData = NodeUtils.getStringProperty(outputNode, "preset-data", "");
        op.presetFolderProfileID = NodeUtils.getStringProperty(outputNode, "preset-folderProfileID", "");
        op.presetName = NodeUtils.getStringProperty(outputNode, "preset-name", "").trim();
        op.presetType = NodeUtils.getStringProperty(outputNode, "preset-type", "");
        op.presetDefault = NodeUtils.getStringProperty(outputNode, "preset-default", "");
        op.presetPublishType = NodeUtils.getStringProperty(outputNode, "preset-publishType", "");
		
		Calendar lastPublished = NodeUtils.getDateProperty(outputNode, "fmdita-lastPublished",null);
		if (lastPublished != null) {
			// ISO_OFFSET_DATE_TIME includes the zone offset, so the text shows the stored instant
			// in the calendar's own time zone rather than the server's.
			op.lastPublished = lastPublished.toInstant().atZone(lastPublished.getTimeZone().toZoneId()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		}		
		
		String lastPublishedPath = NodeUtils.getStringProperty(outputNode, "fmdita-lastPublishedPath", null);
		
		// The constructor's empty string stays when the property is absent.
		if (lastPublishedPath != null) {
			op.lastPublishedPath = lastPublishedPath;
		}
		
		// Read for every output type, so saveToNode writes it for every type too.
		op.setRetainTempFiles(NodeUtils.getBooleanProperty(outputNode, "retainTempFiles", false));
		 
		 // Read for every type; the HTML5 branch reads the same property again through
		 // FMDITA_DITA_OT_CMD_ARGS with the same fallback.
		 op.ditaOtCmdArgs = NodeUtils.getStringProperty(outputNode, "fmdita-ditaOtCmdArgs", "");

		// subnode properties according to type
		if (op.outputType != null) {
		switch (op.outputType) {
			
			case AEMSITE:
				// AEMSITE and NATIVE_AEMSITE share most of these reads; NATIVE_AEMSITE adds page
				// templates, article paths, conversational search and condition settings.
				op.targetPath = NodeUtils.getStringProperty(outputNode, "fmdita-targetPath", "/content/output/sites");
				op.siteName = NodeUtils.getStringProperty(outputNode, "fmdita-siteName","");

				// Each branch that calls readFMPSPreset replaces the constructor's empty name/id
				// pair; other branches keep it.
				op.fmpsPreset = readFMPSPreset(outputNode);

				op.templatePath = NodeUtils.getStringProperty(outputNode, "fmdita-templatePath",Defaults.getDefaultAEMSiteDesign());
				op.searchScope = NodeUtils.getStringProperty(outputNode, "fmdita-searchScope", "local");
				op.generateTOC = NodeUtils.getBooleanProperty(outputNode,"fmdita-generateTOC",Defaults.AEMSITEOP_GENERATE_TOC);
				op.generateBreadcrumbs = NodeUtils.getBooleanProperty(outputNode,"fmdita-generateBreadcrumbs",Defaults.AEMSITEOP_GENERATE_BC);
				
				//overwriteFiles property - previous values 'true','false' need to be preserved now substituted with override strategies
				//created properties to hold overwrite strategy as enum
				Property overwriteProp = NodeUtils.getNodeProperty(outputNode, "fmdita-overwriteFiles");
				// An absent property keeps ReuseExisting from the constructor. A non-boolean value
				// must be the exact name of a PageOverwriteStrategy constant, or valueOf throws
				// IllegalArgumentException.
				if (overwriteProp != null) {
					if (overwriteProp.getType() == PropertyType.BOOLEAN)
						op.overwriteStrategy = overwriteProp.getBoolean()?PageOverwriteStrategy.DeleteExisting:PageOverwriteStrategy.ReuseExisting;
					else
						op.overwriteStrategy = PageOverwriteStrategy.valueOf(overwriteProp.getString());
				}
						
				op.generateSplitPDF = Defaults.AEMSITEOP_GENERATE_SPLIT_PDF;
				op.splitPDFDirectory = NodeUtils.getStringProperty(outputNode,"fmdita-splitPDFDirectory","/content/dam");
				op.deleteorphanpages = NodeUtils.getBooleanProperty(outputNode,"fmdita-deleteorphanpages",Defaults.AEMSITEOP_DELETE_ORPHAN);
				op.setOrphanWithMergedOutput(NodeUtils.getBooleanProperty(outputNode, ORPHAN_PAGE_MERGED_PROP, Defaults.AEMSITEOP_DELETE_ORPHAN_MERGED));
				op.passDITAMapMetadata = NodeUtils.getBooleanProperty(outputNode,"fmdita-passDITAMapMetadata",Defaults.AEMSITEOP_PASS_DITAMAP_METADATA);
				// Has an effect only when enableV1CrossMap was read as true at the top of this
				// method.
				readPublishContext(outputNode, op);
				
				break;
				
			case NATIVE_AEMSITE:
				op.stpConditions = new ArrayList<>();
				String[] topicsSelectedToPublish = NodeUtils.getStringArrayProperty(outputNode,"topicsSelectedToPublish", new String[0]);
				// Arrays.asList gives a fixed-size list backed by the array, so adding to or
				// removing from it later throws UnsupportedOperationException.
				op.topicsSelectedToPublish = Arrays.asList(topicsSelectedToPublish);
				op.targetPath = NodeUtils.getStringProperty(outputNode, "fmdita-targetPath", "/content/output/sites");
				op.siteName = NodeUtils.getStringProperty(outputNode, "fmdita-siteName","");

				op.fmpsPreset = readFMPSPreset(outputNode);

				op.templatePath = NodeUtils.getStringProperty(outputNode, "fmdita-templatePath",Defaults.getDefaultAEMSiteDesign());
				op.searchScope = NodeUtils.getStringProperty(outputNode, "fmdita-searchScope", "local");
				op.generateTOC = NodeUtils.getBooleanProperty(outputNode,"fmdita-generateTOC",Defaults.AEMSITEOP_GENERATE_TOC);
				op.generateBreadcrumbs = NodeUtils.getBooleanProperty(outputNode,"fmdita-generateBreadcrumbs",Defaults.AEMSITEOP_GENERATE_BC);
				// useArticlePath defaults to true when absent; the constructor's field default is
				// false.
				op.useArticlePath = NodeUtils.getBooleanProperty(outputNode, "useArticlePath", true);
				//overwriteFiles property - previous values 'true','false' need to be preserved now substituted with override strategies
				//created properties to hold overwrite strategy as enum
				overwriteProp = NodeUtils.getNodeProperty(outputNode, "fmdita-overwriteFiles");
				// Same legacy boolean-or-name handling as the AEMSITE branch above.
				if (overwriteProp != null) {
					if (overwriteProp.getType() == PropertyType.BOOLEAN)
						op.overwriteStrategy = overwriteProp.getBoolean()?PageOverwriteStrategy.DeleteExisting:PageOverwriteStrategy.ReuseExisting;
					else
						op.overwriteStrategy = PageOverwriteStrategy.valueOf(overwriteProp.getString());
				}
						
				op.generateSplitPDF = Defaults.AEMSITEOP_GENERATE_SPLIT_PDF;
				op.splitPDFDirectory = NodeUtils.getStringProperty(outputNode,"fmdita-splitPDFDirectory","/content/dam");
				op.deleteorphanpages = NodeUtils.getBooleanProperty(outputNode,"fmdita-deleteorphanpages",Defaults.AEMSITEOP_DELETE_ORPHAN);
				op.setOrphanWithMergedOutput(NodeUtils.getBooleanProperty(outputNode, ORPHAN_PAGE_MERGED_PROP, Defaults.AEMSITEOP_DELETE_ORPHAN_MERGED));
				op.passDITAMapMetadata = NodeUtils.getBooleanProperty(outputNode,"fmdita-passDITAMapMetadata",Defaults.AEMSITEOP_PASS_DITAMAP_METADATA);
				op.pageTemplatePath = NodeUtils.getStringProperty(outputNode,"fmdita-pageTemplatePath","");
				op.homepageTemplatePath = NodeUtils.getStringProperty(outputNode,"fmdita-homepageTemplatePath","");
				op.searchpageTemplatePath = NodeUtils.getStringProperty(outputNode,"fmdita-searchpageTemplatePath","");
				op.folderTemplatePath = NodeUtils.getStringProperty(outputNode,"fmdita-folderTemplatePath","");
				op.enableConversationalSearch = NodeUtils.getBooleanProperty(outputNode,"fmdita-enableConversationalSearch", Defaults.AEMSITE_ENABLE_CONVERSATIONAL_SEARCH);
				op.deleteOrphanPagesWithRootMap = NodeUtils.getBooleanProperty(outputNode,"fmdita-deleteOrphanPagesWithRootMap", false);
				// Page names are based on filename when nothing is stored.
				op.createPagenameUsing = NodeUtils.getStringProperty(outputNode,"fmdita-createPagenameUsing", "filename");
				op.conditionMode = NodeUtils.getStringProperty(outputNode,"conditionMode", "");
				op.conditionPreset = NodeUtils.getStringProperty(outputNode,"conditionPreset", "");
				readPublishContext(outputNode, op);
				break;

			case FRANKLIN:
				// Any stored useBaseline text other than exactly false, such as true, turns on
				// diff output; a missing value falls back to false.
				op.setCreateDiffOutput(!NodeUtils.getStringProperty(outputNode, "useBaseline", "false").equals("false"));
				op.setConditionMode(NodeUtils.getStringProperty(outputNode, "conditionMode", ""));
				op.fileName = NodeUtils.getStringProperty(outputNode, "preset-name", "");
				// fileName and presetName both come from preset-name. This replaces the trimmed
				// presetName read earlier with the untrimmed value.
				op.presetName = NodeUtils.getStringProperty(outputNode, "preset-name", "");
				
				op.gitBranch = NodeUtils.getStringProperty(outputNode, "gitBranch", "");
				op.gitOwner = NodeUtils.getStringProperty(outputNode, "gitOwner", "");
				op.gitRootFolder = NodeUtils.getStringProperty(outputNode, "gitRootFolder", "");
				op.gitRepo = NodeUtils.getStringProperty(outputNode, "gitRepo", "");
				// The FRANKLIN and SERVICENOW branches map the profile property to
				// publishProfileId, not to the profile field.
				op.publishProfileId = NodeUtils.getStringProperty(outputNode, "profile", "");
				
				// For example, gitBranch main, gitRepo docs and gitOwner team give
				// main--docs--team. With all three empty the result is still ---- because the
				// separators are always added.
				op.outputPath = op.gitBranch + "--" + op.gitRepo + "--"
				+ op.gitOwner;
				op.presetData = NodeUtils.getStringProperty(outputNode, "preset-data", "");				
				op.nodesToRemoveWithClasses = NodeUtils.getStringProperty(outputNode, "nodesToRemoveWithClasses", "");
				op.nodesWithClassesToConvertToBlocks = NodeUtils.getStringProperty(outputNode, "nodesWithClassesToConvertToBlocks", "");
				// republishSidenav is true unless the stored text is exactly false, so a missing
				// value or text such as no counts as true. pushToFranklinLive uses the same test
				// but falls back to false when missing.
				op.republishSidenav = !NodeUtils.getStringProperty(outputNode, "republishSidenav", "true").equals("false");
				op.pushToFranklinLive = !NodeUtils.getStringProperty(outputNode, "pushToFranklinLive", "false").equals("false");
				break;

			case SERVICENOW:
				String[] topicsSelectedToPublishSVC = NodeUtils.getStringArrayProperty(outputNode,"topicsSelectedToPublish", new String[0]);
				// Fixed-size list backed by the array, as in the NATIVE_AEMSITE branch.
				op.topicsSelectedToPublish = Arrays.asList(topicsSelectedToPublishSVC);
				op.kbName = NodeUtils.getStringProperty(outputNode,"kbName", "");
				op.category = NodeUtils.getStringProperty(outputNode,"category", "");
				op.subCategory = NodeUtils.getStringProperty(outputNode,"subCategory", "");
				op.useReferences = NodeUtils.getBooleanProperty(outputNode,"useReferences", false);
				op.publishProfileId = NodeUtils.getStringProperty(outputNode, "profile", "");
				op.useCss = NodeUtils.getBooleanProperty(outputNode,"useCss", false);
				op.useImages = NodeUtils.getBooleanProperty(outputNode,"useImages", false);
				op.useTitle = NodeUtils.getBooleanProperty(outputNode,"useTitle", false);
				op.setConditionPreset(NodeUtils.getStringProperty(outputNode,"conditionPreset", ""));
				// The condition mode comes from the ditaval type resolved above, which may already
				// have been reset to none.
				op.setConditionMode(op.ditaValType);
				break;

			case PDF:
					op.fmpsPreset = readFMPSPreset(outputNode);

					op.targetPath = NodeUtils.getStringProperty(outputNode, FMDITA_TARGET_PATH, "/content/dam/fmdita-outputs/pdfs");
					// The generator falls back to ditaot when absent; the HTML5 and EPUB branches
					// use the same fallback for their generators.
					op.pdfGenerator = NodeUtils.getStringProperty(outputNode, "fmdita-pdfGenerator", "ditaot");
					op.fileName = NodeUtils.getStringProperty(outputNode, "fmdita-pdfFileName", "");
					op.customTransName = NodeUtils.getStringProperty(outputNode,FMDITA_CUSTOM_TRANS_NAME, "");
					
					/*
					 * Robohelp
					 */
					 op.pdfoptions = NodeUtils.getStringProperty(outputNode, "fmdita-pdfoptions", "High Quality Print");
					 // Each pdf* property falls back either to a Defaults constant or to a literal
					 // that equals the constructor's value, for example NO_REG_MARKS or ALL.
					 op.pdftagged = NodeUtils.getBooleanProperty(outputNode, "fmdita-pdftagged", Defaults.PDFOP_PDFTAGGED);
					 op.pdfreviewonly = NodeUtils.getBooleanProperty(outputNode, "fmdita-pdfreviewonly", Defaults.PDF_REVIEWONLY);
					 op.pdfforeachfile = NodeUtils.getBooleanProperty(outputNode, "fmdita-pdfforeachfile", Defaults.PDF_PDFFOREACHFILE);
					 op.pdfnameddestination = NodeUtils.getBooleanProperty(outputNode, "fmdita-pdfnameddestination", Defaults.PDF_PDFNAMEDDESTINATION);
					 op.pdfopenpage = NodeUtils.getLongProperty(outputNode, "fmdita-pdfopenpage", Defaults.PDF_PDFOPENPAGE);
					 op.pdfregmark = NodeUtils.getStringProperty(outputNode, "fmdita-pdfregmark", "NO_REG_MARKS");
					 op.pdfpagerange = NodeUtils.getStringProperty(outputNode, "fmdita-pdfpagerange", "ALL");
					 op.pdfstart = NodeUtils.getLongProperty(outputNode, "fmdita-pdfstart", Defaults.PDF_PDFSTART);
					 op.pdfend = NodeUtils.getLongProperty(outputNode, "fmdita-pdfend", Defaults.PDF_PDFEND);
					 op.pdfzoomlevel = NodeUtils.getStringProperty(outputNode, "fmdita-pdfzoomlevel", "DEFAULT");
					 op.pdfpagewidth = NodeUtils.getDoubleProperty(outputNode, "fmdita-pdfpagewidth", Defaults.PDF_PDFPAGEWIDTH);
					 op.pdfpageheight = NodeUtils.getDoubleProperty(outputNode, "fmdita-pdfpageheight", Defaults.PDF_PDFPAGEHEIGHT);
					 op.pdfcmyktorgb = NodeUtils.getBooleanProperty(outputNode, "fmdita-pdfcmyktorgb", false);
					 op.pdfbookmarks = NodeUtils.getBooleanProperty(outputNode, "fmdita-pdfbookmarks", false);
					 op.pdfbookmarkleveltype = NodeUtils.getStringProperty(outputNode, "fmdita-pdfbookmarkleveltype", "NONE");
					 op.pdfbookmarksource= NodeUtils.getStringProperty(outputNode, "fmdita-pdfbookmarksource", "PARAGRAPHS");
					 op.pdfbookmarkarticles = NodeUtils.getStringProperty(outputNode, "fmdita-pdfbookmarkarticles", "THREAD_BY_TEXT");
					 op.pdfbookmarkdisplaytags = NodeUtils.getBooleanProperty(outputNode, "fmdita-pdfbookmarkdisplaytags", Defaults.PDF_BOOKMARKDISPLAYTAG);
					 op.robosettingsfile = NodeUtils.getStringProperty(outputNode, FMDITA_ROBOSETTINGSFILE, "");				 
					 // Of the branches shown, only PDF reads fmdita-enableVersioning; the other
					 // types keep the constructor's false.
					 op.enableVersioning = NodeUtils.getBooleanProperty(outputNode,"fmdita-enableVersioning",Defaults.ENABLE_VERSIONING);
					break;
				case HTML5:	

					op.fmpsPreset = readFMPSPreset(outputNode);

					op.targetPath = NodeUtils.getStringProperty(outputNode, FMDITA_TARGET_PATH, "/content/dam/fmdita-outputs/html5");
					op.responsiveGenerator = NodeUtils.getStringProperty(outputNode, "fmdita-responsiveGenerator", "ditaot");
					
				 op.robosettingsfile = NodeUtils.getStringProperty(outputNode, FMDITA_ROBOSETTINGSFILE, "");
					op.customTransName = NodeUtils.getStringProperty(outputNode, FMDITA_CUSTOM_TRANS_NAME, "");
					op.fileName = NodeUtils.getStringProperty(outputNode, "fmdita-htmlFileName", "");
					
					
					op.ditaOtCmdArgs = NodeUtils.getStringProperty(outputNode, FMDITA_DITA_OT_CMD_ARGS, "");	
					// flattenFiles falls back to true here, while the constructor sets false, so a
					// loaded HTML5 preset with no stored value flattens.
					op.setFlattenFiles(NodeUtils.getBooleanProperty(outputNode, "flattenFiles",true));
					break;
					
				case EPUB:	

					op.fmpsPreset = readFMPSPreset(outputNode);

					op.targetPath = NodeUtils.getStringProperty(outputNode, FMDITA_TARGET_PATH, "/content/dam/fmdita-outputs/epub");
					op.epubGenerator = NodeUtils.getStringProperty(outputNode, "fmdita-epubGenerator", "ditaot");
					op.robosettingsfile = NodeUtils.getStringProperty(outputNode, FMDITA_ROBOSETTINGSFILE, "");
					op.customTransName = NodeUtils.getStringProperty(outputNode, FMDITA_CUSTOM_TRANS_NAME, "");
					op.fileName = NodeUtils.getStringProperty(outputNode, "fmdita-epubFileName", "");				
					break;
				case DITA:
					// DITA presets read only a target path, empty by default; saveToNode has no
					// DITA branch, so only the common properties are written for them.
					op.targetPath = NodeUtils.getStringProperty(outputNode, FMDITA_TARGET_PATH, "");
					break;
				case JSON:
				case CUSTOM:
					// JSON and CUSTOM share this block, taking the file name from
					// fmdita-customFileName.
					op.targetPath = NodeUtils.getStringProperty(outputNode, FMDITA_TARGET_PATH, "/content/dam/fmdita-outputs/epub");
					op.customTransName = NodeUtils.getStringProperty(outputNode, FMDITA_CUSTOM_TRANS_NAME, "");
					op.robosettingsfile = NodeUtils.getStringProperty(outputNode, FMDITA_ROBOSETTINGSFILE, "");
					op.fileName = NodeUtils.getStringProperty(outputNode, "fmdita-customFileName", "");
					break;
			
		}
		}
		
		return op;
	}

  /**
   * The id falls back to the name: a node with only fmdita-fmpsPreset set to X gives name X and id
   * X. With neither property, both are empty.
   */
  static FMPSPreset readFMPSPreset(final Node presetNode) {
      String name = NodeUtils.getStringProperty(presetNode, "fmdita-fmpsPreset", "");
      String id = NodeUtils.getStringProperty(presetNode, "fmdita-fmpsPreset-id", name);
      return new FMPSPreset(name, id);
  }

  /**
   * Writes both properties that readFMPSPreset reads, so a save followed by a load returns the
   * same name and id. fmPreset must be non-null because its fields are read directly.
   */
  void saveFMPSPreset(Node presetNode, FMPSPreset fmPreset) {
      NodeUtils.setNodeProperty(presetNode, "fmdita-fmpsPreset", fmPreset.name);
      NodeUtils.setNodeProperty(presetNode, "fmdita-fmpsPreset-id", fmPreset.id);
  }
  
  
  /**
   * Records the cross-map settings path of an AEMSITE preset and loads its PublishReferenceMapper;
   * other types return at once with both left unset.
   */
  private void fetchCrossMapSettings(final Node presetNode) {
      try {
          if(outputType != OutputType.AEMSITE) {
              return;
          }
          
          // Reads the same property name as CROSS_MAP_SETTING_PROP, written out as a literal.
          String settingPath = NodeUtils.getStringProperty(presetNode, "fmCrossMapProp", "");
          if(StringUtils.isBlank(settingPath)) {
              // The session is needed only to pick a new name under the settings folder when the
              // preset has no stored path yet.
              Session session = presetNode.getSession();
              // Generate a new crossmap setting path if none exists
              String settingNodeName = NodeUtils.getRandomUniqueNodeName(session.getNode("/var/dxml/crossmapsettings"));
              // Builds a path under /var/dxml/crossmapsettings from a fresh unique child name,
              // with NodeUrlUtil setting its extension to xml. The path is only recorded here;
              // saveToNode persists it as fmCrossMapProp.
              settingPath = NodeUrlUtil.changeExtension(NodeUrlUtil.appendPath("/var/dxml/crossmapsettings", settingNodeName), "xml");
          }
          
          this.setCrossMapSettingPath(settingPath);
          // Runs only after the path is set, because parseCrossMapSettings reads it through
          // getCrossMapSettingPath.
          parseCrossMapSettings(this, presetNode.getSession());
          
      }catch(RepositoryException e) {
          // Any repository failure, including a missing /var/dxml/crossmapsettings node, is logged
          // and leaves the preset loaded without a cross-map path or mapper.
          LOG.warn("Failed to fetch cross map settings node from preset.",e);
      }
  }

  /**
   * Attaches the PublishReferenceMapperImpl instance for the preset's recorded path;
   * crossMapSettingPath must be set before this call.
   */
  private static void parseCrossMapSettings(Preset preset, Session session) { 
	  PublishReferenceMapper object = PublishReferenceMapperImpl.getInstance(preset.getCrossMapSettingPath(), session);
      preset.publishReferenceMapper = object;
  }
  
  /**
   * Reads the JSON in the publish-context binary into op.publishContextDto, but only for v1
   * presets, so op.enableV1CrossMap must be set first.
   */
  public static void readPublishContext(final Node outputNode, Preset op) {
		if (op.enableV1CrossMap) {
			// getProperty throws when publish-context is missing. That exception, and any read or
			// parse failure, lands in the catch below and leaves the DTO unchanged;
			// try-with-resources closes the stream in every case.
			try (InputStream is = outputNode.getProperty(PUBLISH_CONTEXT_PRESET_PROP).getBinary().getStream()) {
				LOG.debug("Publish context enabled for this preset");
				String publishContext = XUtils.convertStreamToString(is);
				// Empty content keeps the DTO that was already there.
				if (StringUtils.isNotEmpty(publishContext)) {
					op.publishContextDto = JsonUtils.getInstance().getObjectFromJsonString(publishContext,
							PresetPublishContextDto.class);
				}

			} catch (Exception e) {
				// Ignore it
				LOG.warn("Failed to read or parse publish context", e);
			}
		} else {
			LOG.debug("Publish context not enabled for this preset skip");
		}
	
	}
  
  public void setOutputHistoryPath(String path){
	  this.outputHistoryPath = path;
  }
  
  
  /**
   * Writes this preset onto outputNode: common properties, ditaval normalization, then the block
   * for its type. Returns false without writing when the node does not belong to this preset or
   * type/title are unusable. The method makes no session.save call of its own, so the caller must
   * save.
   */
  public boolean saveToNode(final Node outputNode, final ValueFactory factory) throws RepositoryException {
	  /** 
	   * Only save onto the node that belongs to this preset, matched either by the
	   * node name (output name) or by fmdita-outputTitle (display name).
	   */
	  if(   !outputNode.getName().equals(this.outputName) 
	     && !outputNode.getProperty(FMDITA_OUTPUT_TITLE).getValue().toString().equals(this.outputTitle)) {
	    // Reached when neither name nor title matches. The title is compared only when the names
	    // differ, and then the node must have fmdita-outputTitle, or getProperty throws
	    // PathNotFoundException.
	    return false;
	  }
		// Checked after the match, so nothing at all is written for a preset with no type or a
		// blank title.
		if(this.outputType == null ||this.outputTitle.trim().length() == 0) {
		return false;
	 }
	 
	  // These common properties are written for every output type before the type-specific block.
	  outputNode.setProperty(FMDITA_TARGET_PATH, targetPath);
	  outputNode.setProperty(Preset.ENABLE_V1_CROSS_MAP_SETTING_STRING, enableV1CrossMap);
	  outputNode.setProperty("fmdita-ditavalType", ditaValType);
	  outputNode.setProperty("fmdita-outputType",outputType.toString());
	  outputNode.setProperty(FMDITA_OUTPUT_TITLE, outputTitle);
	  
	  outputNode.setProperty("fmdita-postPublishWorkflow", postPublishWorkflow); 
	  outputNode.setProperty("fmdita-performPostPublish", performPostPublish);
	  outputNode.setProperty("fmdita-cleanTempFiles", cleanTempFiles);
	  outputNode.setProperty("fmdita-useBaseline", useBaseline);
	  outputNode.setProperty("fmdita-baselineName", baselineName);
	  outputNode.setProperty("fmdita-cpName", cpName);
	  outputNode.setProperty("fmdita-metadatalist", metadataList);
	  outputNode.setProperty("preset-folderProfileID", presetFolderProfileID);
	  // Persisting the ID here is what makes a randomly generated presetID stay the same on later
	  // loads.
	  outputNode.setProperty("fmPresetID", presetID);
	  outputNode.setProperty(CROSS_MAP_SETTING_PROP, crossMapSettingPath);
	  
	  // Audit info is reloaded from the node, stamped with the session's user as modifier and
	  // stored back, replacing whatever auditInfo this object held.
	  this.auditInfo = AuditInfo.getAuditInfoFromNode(outputNode);
	  auditInfo.setModifiedByAndModifiedDate(outputNode.getSession().getUserID());
	  auditInfo.saveAuditInfo(outputNode);
	  
	  // Normalizes ditaval settings on this object before writing. Example: with the node at
	  // /m.ditamap/jcr:content/metadata/namedoutputs/pdf and cpName cp1, the preset type gives the
	  // list [/m.ditamap/jcr:content/metadata/conditionpresets/cp1/dval.ditaval].
	  if ("none".equals(ditaValType)) {
		  this.ditaValPath = "";
		  this.ditaValPathList = new String[0];
	  } else if ("preset".equals(ditaValType)) {
		  // set preset condition dval path
		  this.ditaValPathList = new String[1];
		  this.ditaValPathList[0] = (outputNode.getParent().getParent().getPath()+ "/conditionpresets/"+ this.cpName + "/dval.ditaval");
	  }
	  // ditaValPath is written even for the preset type, where only the list holds the computed
	  // file.
	  outputNode.setProperty("fmdita-ditavalPath", ditaValPath);
	  outputNode.setProperty("fmdita-ditavalPathList", this.ditaValPathList);
	  outputNode.setProperty("retainTempFiles", this.retainTempFiles);
	  outputNode.setProperty("fmdita-ditaOtCmdArgs", this.ditaOtCmdArgs);
	  if (outputType != null) {
		  switch(outputType) {
			  // Here searchScope, generateTOC and generateBreadcrumbs are stored from the literal
			  // local and the Defaults constants rather than from the fields, so changing those
			  // fields does not change what is stored.
			  case AEMSITE:
					outputNode.setProperty("fmdita-siteName", siteName);
					outputNode.setProperty("fmdita-templatePath", templatePath);
					outputNode.setProperty("preset-data",presetData);
					outputNode.setProperty("fmdita-searchScope", "local");
					outputNode.setProperty("fmdita-generateTOC",Defaults.AEMSITEOP_GENERATE_TOC);
					outputNode.setProperty("fmdita-generateBreadcrumbs",Defaults.AEMSITEOP_GENERATE_BC);
					// Stored as text, so getFromNode reads it back through its non-boolean branch
					// with valueOf.
					outputNode.setProperty("fmdita-overwriteFiles",overwriteStrategy.toString());
					
					outputNode.setProperty("fmdita-generateSplitPDF",generateSplitPDF);

                    saveFMPSPreset(outputNode, fmpsPreset);
					
					outputNode.setProperty("fmdita-splitPDFDirectory",splitPDFDirectory);
							
					outputNode.setProperty("fmdita-deleteorphanpages",deleteorphanpages);
					outputNode.setProperty(Preset.ORPHAN_PAGE_MERGED_PROP, isOrphanWithMergedOutput());
					outputNode.setProperty("fmdita-passDITAMapMetadata",passDITAMapMetadata);
					// Writes the publish context only for v1 presets; for others it only logs.
					savePublishContext(outputNode, factory);
					break;
					
				case NATIVE_AEMSITE:
					outputNode.setProperty("useArticlePath", useArticlePath);
					// A null topic list is stored as an empty array.
					String[] topicsSelectedToPublish = new String[]{};
					if (this.topicsSelectedToPublish != null) {
						topicsSelectedToPublish = this.topicsSelectedToPublish.toArray(new String[]{});
					}
					outputNode.setProperty("topicsSelectedToPublish", topicsSelectedToPublish);
					outputNode.setProperty("fmdita-siteName", siteName);
					outputNode.setProperty("fmdita-templatePath", templatePath);
					outputNode.setProperty("preset-data",presetData);
					outputNode.setProperty("fmdita-searchScope", "local");
					outputNode.setProperty("fmdita-generateTOC",Defaults.AEMSITEOP_GENERATE_TOC);
					outputNode.setProperty("fmdita-generateBreadcrumbs",Defaults.AEMSITEOP_GENERATE_BC);
					outputNode.setProperty("fmdita-overwriteFiles",overwriteStrategy.toString());
					
					outputNode.setProperty("fmdita-generateSplitPDF",generateSplitPDF);

                    saveFMPSPreset(outputNode, fmpsPreset);
					
					outputNode.setProperty("fmdita-splitPDFDirectory",splitPDFDirectory);
							
					outputNode.setProperty("fmdita-deleteorphanpages",deleteorphanpages);
					outputNode.setProperty(Preset.ORPHAN_PAGE_MERGED_PROP, isOrphanWithMergedOutput());
					outputNode.setProperty("fmdita-passDITAMapMetadata",passDITAMapMetadata);
					outputNode.setProperty("fmdita-pageTemplatePath", pageTemplatePath);
					outputNode.setProperty("fmdita-homepageTemplatePath", homepageTemplatePath);
					outputNode.setProperty("fmdita-searchpageTemplatePath", searchpageTemplatePath);
					outputNode.setProperty("fmdita-folderTemplatePath", folderTemplatePath);
					outputNode.setProperty("fmdita-enableConversationalSearch", enableConversationalSearch);
					outputNode.setProperty("fmdita-deleteOrphanPagesWithRootMap", deleteOrphanPagesWithRootMap);
					outputNode.setProperty("fmdita-createPagenameUsing", createPagenameUsing);
					// conditionMode is stored from ditaValType, while conditionPreset comes from
					// its own field.
					outputNode.setProperty("conditionMode", ditaValType);
					outputNode.setProperty("conditionPreset", conditionPreset);
					savePublishContext(outputNode, factory);
					break;
					
				
				case PDF:
					outputNode.setProperty("fmdita-pdfGenerator", pdfGenerator);

                    outputNode.setProperty("fmdita-xmpFilePath", xmpFilePath);
					// fileName must be non-null because it is trimmed before writing; the same
					// holds in the HTML5, EPUB and CUSTOM/JSON branches.
					outputNode.setProperty("fmdita-pdfFileName", fileName.trim());
					
                    saveFMPSPreset(outputNode, fmpsPreset);
                    outputNode.setProperty(FMDITA_CUSTOM_TRANS_NAME, customTransName);
					
					outputNode.setProperty("fmdita-pdfoptions", pdfoptions);
					outputNode.setProperty("fmdita-pdftagged", pdftagged);
					outputNode.setProperty("fmdita-pdfreviewonly", pdfreviewonly);
					outputNode.setProperty("fmdita-pdfforeachfile", pdfforeachfile);
					outputNode.setProperty("fmdita-pdfnameddestination", pdfnameddestination);
					outputNode.setProperty("fmdita-pdfopenpage", pdfopenpage);
					outputNode.setProperty("fmdita-pdfregmark", pdfregmark);
					outputNode.setProperty("fmdita-pdfpagerange", pdfpagerange);
					outputNode.setProperty("fmdita-pdfstart", pdfstart);
					outputNode.setProperty("fmdita-pdfend", pdfend);
					outputNode.setProperty("fmdita-pdfzoomlevel", pdfzoomlevel);
					outputNode.setProperty("fmdita-pdfpagewidth", pdfpagewidth);
					outputNode.setProperty("fmdita-pdfpageheight", pdfpageheight);
					outputNode.setProperty("fmdita-pdfcmyktorgb", pdfcmyktorgb);
					outputNode.setProperty("fmdita-pdfbookmarks", pdfbookmarks);
					outputNode.setProperty("fmdita-pdfbookmarkleveltype", pdfbookmarkleveltype);
					outputNode.setProperty("fmdita-pdfbookmarksource", pdfbookmarksource);
					outputNode.setProperty("fmdita-pdfbookmarkarticles", pdfbookmarkarticles);
					outputNode.setProperty("fmdita-pdfbookmarkdisplaytags", pdfbookmarkdisplaytags);
					
					
					// Along with the PDF values, stored so getFromNode can reload them.
					outputNode.setProperty(FMDITA_ROBOSETTINGSFILE, robosettingsfile);
					
					outputNode.setProperty("fmdita-enableVersioning", enableVersioning); 
					
					break;
		
				
				case HTML5:
					 saveFMPSPreset(outputNode, fmpsPreset);
					outputNode.setProperty("fmdita-responsiveGenerator", responsiveGenerator);
                    outputNode.setProperty(FMDITA_ROBOSETTINGSFILE, robosettingsfile);
					outputNode.setProperty(FMDITA_CUSTOM_TRANS_NAME, customTransName);
					
					outputNode.setProperty("fmdita-htmlFileName", fileName.trim());
					
					outputNode.setProperty(FMDITA_DITA_OT_CMD_ARGS, ditaOtCmdArgs);
					// Read back by getFromNode, which falls back to true when this property is
					// missing.
					outputNode.setProperty("flattenFiles", flattenFiles);
					break;
				
					
				case EPUB:
					saveFMPSPreset(outputNode, fmpsPreset);
					outputNode.setProperty("fmdita-epubGenerator", epubGenerator);
					outputNode.setProperty(FMDITA_ROBOSETTINGSFILE, robosettingsfile);
					outputNode.setProperty(FMDITA_CUSTOM_TRANS_NAME, customTransName);
					outputNode.setProperty("fmdita-epubFileName", fileName.trim());		
					break;
					
				case FRANKLIN:
					// preset-name is written from outputName, the node name, while getFromNode
					// loads preset-name into both fileName and presetName.
					outputNode.setProperty("preset-name", outputName); 
					outputNode.setProperty("republishSidenav", republishSidenav);
					outputNode.setProperty("republishSidenav", republishSidenav);
					outputNode.setProperty("pushToFranklinLive", pushToFranklinLive);
					// publishProfileId goes to the profile property, matching where getFromNode
					// reads it.
					outputNode.setProperty("profile", publishProfileId);
					outputNode.setProperty("nodesWithClassesToConvertToBlocks", nodesWithClassesToConvertToBlocks);
					outputNode.setProperty("nodesToRemoveWithClasses", nodesToRemoveWithClasses);
					outputNode.setProperty("gitOwner", gitOwner);
					outputNode.setProperty("gitRepo", gitRepo);
					outputNode.setProperty("gitBranch", gitBranch);
					outputNode.setProperty("preset-data", presetData);
					outputNode.setProperty("gitRootFolder", gitRootFolder);
					outputNode.setProperty("conditionMode", conditionMode);
					break;
				case SERVICENOW:
					// Unlike the NATIVE_AEMSITE branch, this one needs topicsSelectedToPublish to
					// be non-null because it converts the list directly.
					outputNode.setProperty("topicsSelectedToPublish", this.topicsSelectedToPublish.toArray(new String[] {}));
					outputNode.setProperty("kbName", kbName);
					outputNode.setProperty("category", category);
					outputNode.setProperty("subCategory", subCategory);
					outputNode.setProperty("useReferences", useReferences);
					outputNode.setProperty("useCss", useCss);
					outputNode.setProperty("profile", publishProfileId);
					outputNode.setProperty("useImages", useImages);
					outputNode.setProperty("useTitle", useTitle);
					outputNode.setProperty("preset-data", presetData);
					// conditionMode is not written here; getFromNode rebuilds it from the ditaval
					// type for SERVICENOW.
					outputNode.setProperty("conditionPreset", getConditionPreset());
					break;
				case CUSTOM:
				case JSON:
					outputNode.setProperty(FMDITA_CUSTOM_TRANS_NAME, customTransName);
					outputNode.setProperty(FMDITA_ROBOSETTINGSFILE, robosettingsfile);
					outputNode.setProperty("fmdita-customFileName", fileName.trim());
					break;
				// Types without a branch, such as DITA, get only the common properties.
				default:
	
			  
			  }
			  
		  }
	  
	  // true means the node was this preset's node and its properties were set in the session.
	  return true;
  }

  /**
   * Serializes publishContextDto to JSON and stores it as the publish-context binary for v1
   * presets; readPublishContext reverses this.
   */
  public void savePublishContext(final Node outputNode, final ValueFactory factory) {
	  if (enableV1CrossMap) {
		  	String publishContext = JsonUtils.getInstance().getJson(publishContextDto);
		  	// Encodes the JSON as UTF-8 for the binary. Any failure is logged, and the properties
		  	// saveToNode has already written stay set.
		  	try (InputStream is = new ByteArrayInputStream(publishContext.getBytes(StandardCharsets.UTF_8))) {
                Binary binary = factory.createBinary(is);
                outputNode.setProperty(PUBLISH_CONTEXT_PRESET_PROP, binary);
            } catch (Exception e) {
                LOG.warn("Failed to save publish context ", e);
            }
	  } else {
			LOG.debug("preset is not v1 type publish context is in crossmap settings file");
	  }

  }
  
  // return a node with uuid under 
  // /content/fmdita/metadata/outputHistory/
  public static Node generateOutputHistoryNode(String sourcePath, Session session){
	  
	  // Makes the source node referenceable, then ensures the chain
	  // /content/fmdita/metadata/outputHistory/<source identifier> and adds a child named by a
	  // random UUID. Returns that child, or null when the chain cannot be built or a repository
	  // error occurs.
	  try{
		  int retryCount = 0;
		  boolean success = false;  
		  Node publishOutput = null;
		  
		  // Up to 50 attempts; an attempt fails only on InvalidItemStateException or
		  // ConstraintViolationException, which typically come from concurrent saves.
		  while(!success && retryCount < 50){
                retryCount++;
                success = true;    
                try{  
			        // refresh(true) takes in others' saved changes while keeping this session's
			        // pending ones.
			        session.refresh(true);
	        	    Node sourceNode = session.getNode(sourcePath);
			  
			     // add mixin referenceable to map , which returns an uuid as identifer
			        sourceNode.addMixin("mix:referenceable");
	        	    // Saved before the identifier is read, so the mixin is persisted and the node
	        	    // is referenceable when its identifier is taken.
	        	    session.save();
			        session.refresh(true);
					String uuID = session.getNode(sourcePath).getIdentifier();
					
					// create a parent fmdita/output history
					publishOutput = session.getNode("/content");
					// Each level is reused if present and otherwise created as
					// sling:OrderedFolder, so repeated calls share one folder chain.
					publishOutput = publishOutput.hasNode(Preset.FMDITA) ? publishOutput.getNode(Preset.FMDITA) : publishOutput.addNode(Preset.FMDITA, "sling:OrderedFolder");
					publishOutput = publishOutput.hasNode("metadata") ? publishOutput.getNode("metadata") : publishOutput.addNode("metadata", "sling:OrderedFolder");
					publishOutput = publishOutput.hasNode("outputHistory") ? publishOutput.getNode("outputHistory") : publishOutput.addNode("outputHistory","sling:OrderedFolder");
					// One child per source identifier groups all history entries of that source.
					publishOutput = publishOutput.hasNode(uuID) ? publishOutput.getNode(uuID) : publishOutput.addNode(uuID, "nt:unstructured");
					session.save();
                 
                }    
                catch (InvalidItemStateException | ConstraintViolationException e) {
                    // refresh(false) discards this attempt's unsaved changes, so the next attempt
                    // starts from the saved state. Other repository errors leave the loop and
                    // reach the outer catch, which returns null.
                    LOG.info("Session save failed due to {}. Retrying...", e.getMessage());
                    success = false;
                    session.refresh(false);
                }
            }
  			if(publishOutput == null) { 
            	LOG.error("Unable to create output history node within MAX_RETRIES");
            	return null; 
            }
		    // Each run gets its own entry under the source's folder, created without an explicit
		    // node type and saved at once.
		    String outputHistoryNodeId = UUID.randomUUID().toString();
		    publishOutput = publishOutput.addNode(outputHistoryNodeId);
		    session.save();
		    return publishOutput; 
	  }
	  catch (RepositoryException e) {
			LOG.error(e.getMessage());
		}

	  
	 return null; 
  }
  
  /**
   * Same as the five-argument form with an empty nodejs flag, so the /jcr:content/presets lookup
   * is skipped.
   */
  public static void populateHistoryNode(Node historyNode, String sourcePath, String outputName, Boolean save){
	  populateHistoryNode(historyNode, sourcePath, outputName, save, "");
  }
  
  /**
   * Marks the history entry Finished; the session is saved only when save is true. Errors are
   * logged, not thrown.
   */
  public static void finalizeOutputGeneration(Node historyNode,Boolean save){
	  try {
		historyNode.setProperty("outputStatus", "Finished");
		if(save) {
			Session session = historyNode.getSession();
			session.save();
		}
	} catch (RepositoryException ex) {
		LOG.error(ex.getMessage(), ex);
	}
  }
  
  /**
   * Takes any status text; the populators set Waiting and finalizeOutputGeneration sets Finished.
   */
  public static void setOutputHistoryStatus(Node historyNode, String status,Boolean save){
	  try {
		historyNode.setProperty("outputStatus", status);
		if(save) {
			Session session = historyNode.getSession();
			session.save();
		}
	} catch (RepositoryException ex) {
		LOG.error(ex.getMessage(), ex);
	}
  }
  
  public String getPresetID() {
      return presetID;
  }
  
  public boolean isV1CrossMapSettingEnabled() {
      return enableV1CrossMap;
  }
  
  
  public PresetPublishContextDto getPublishContext() {
	  return publishContextDto;
  }
  
  /**
   * Comes from Environment.isUUID(), so it is the same for every preset in a given environment.
   */
  public boolean isCrossMapSettingActive() {
    return Environment.isUUID();
  }
    
  public String getCrossMapSettingPath() {
      return crossMapSettingPath;
  }
  
  public void setCrossMapSettingPath(final String crossMapSettingPath) {
      this.crossMapSettingPath = crossMapSettingPath;
  }

  public PublishReferenceMapper getPublishReferenceMapper() {
      return publishReferenceMapper;
  }

  
  public boolean isOrphanWithMergedOutput() {
		return orphanWithMergedOutput;
	}

	public void setOrphanWithMergedOutput(boolean orphanWithMergedOutput) {
		this.orphanWithMergedOutput = orphanWithMergedOutput;
	}
	
  public FMPSPreset getFmpsPreset() {
	      return fmpsPreset;
  }

    public void setFmpsPreset(FMPSPreset fmpsPreset) {
	      this.fmpsPreset = fmpsPreset;
    }

    /**
     * Fills a history node from the preset called outputName. Lookups run in order (named output,
     * then the presets node when nodejs is true, then folder profiles), and each match overwrites
     * outputSetting and outputType, so the last match wins.
     */
    public static void populateHistoryNode(Node historyNode, String sourcePath, String outputName, Boolean save, String nodejs){
	  try{
		  Session session = historyNode.getSession();
		  
		  String namedOutputPath = sourcePath+"/jcr:content/metadata/namedoutputs/"+outputName;
		  // Paths are built by plain concatenation, e.g. /m.ditamap with outputName pdf gives
		  // /m.ditamap/jcr:content/metadata/namedoutputs/pdf.
		  if(session.nodeExists(namedOutputPath)){
			  Node outputNode = session.getNode(sourcePath+"/jcr:content/metadata/namedoutputs/"+outputName);
			  Preset output = Preset.getFromNode(outputNode);
			  historyNode.setProperty("outputSetting", output.outputTitle);
			  historyNode.setProperty("outputType", output.outputType.toString());
		  }
		  // Only the exact text true enables the second lookup.
		  if ( !StringUtils.isEmpty(nodejs) && nodejs.equals("true")){
			  String nodejsOutputPath = sourcePath + "/jcr:content/presets/"+outputName;
			  if(session.nodeExists(nodejsOutputPath)) {
				 Node outputNode = session.getNode(nodejsOutputPath);
				 Preset output = Preset.getFromNode(outputNode);
				 historyNode.setProperty("outputSetting", output.outputTitle);
				 historyNode.setProperty("outputType", output.outputType.toString());
		      }
		  }
		  // A folder-profile preset with the same name overrides both earlier matches. If this
		  // lookup throws, for example when /var/dxml/folderprofiles is absent, the catch below
		  // skips the outputName, initiator and status lines.
		  populateHistoryNodeForGlobalFolderProfilePreset(outputName,
				historyNode);
		  historyNode.setProperty("outputName", outputName);
		  historyNode.setProperty("resourceType", "/bin/fmdita/outputhistory");
		  historyNode.setProperty("initiator", session.getUserID());
		  // Waiting is the starting status; finalizeOutputGeneration or setOutputHistoryStatus
		  // changes it later.
		  historyNode.setProperty("outputStatus", "Waiting");
		  if(save)
			  session.save();
	  }
	  catch (RepositoryException ex) {
			LOG.error(ex.getMessage(), ex);
		}
		 
  }


	/**
	 * Same result as the path-based form, but takes the settings from an already loaded preset;
	 * output.outputType must be non-null.
	 */
	public static void populateHistoryNode(Node historyNode, Preset output, Boolean save){
		  try{
			  Session session = historyNode.getSession();
			  
			  historyNode.setProperty("outputSetting", output.outputTitle);
			  historyNode.setProperty("outputType", output.outputType.toString());
			  historyNode.setProperty("outputName", output.getOutputName());
			  historyNode.setProperty("resourceType", "/bin/fmdita/outputhistory");
			  historyNode.setProperty("initiator", session.getUserID());
			  historyNode.setProperty("outputStatus", "Waiting");
			  if(save)
				  session.save();
		  }
		  catch (RepositoryException ex) {
				LOG.error(ex.getMessage(), ex);
			}
			 
	  }
	
	/**
	 * Sets outputSetting and outputType from the first folder-profile preset called outputName;
	 * leaves the node unchanged when none exists.
	 */
	public static void populateHistoryNodeForGlobalFolderProfilePreset(
			String outputName, Node historyNode) throws RepositoryException {
		Session session = historyNode.getSession();
		Node preset = getPresetFromFolderProfile(session,
				outputName);
		if (preset != null) {
			Preset output = Preset.getFromNode(preset);
			historyNode.setProperty("outputSetting", output.outputTitle);
			historyNode.setProperty("outputType", output.outputType.toString());
		}
	}
	
	/**
	 * Scans each folder profile under /var/dxml/folderprofiles in iteration order and returns the
	 * first presets child whose name equals outputName, or null. Throws when
	 * /var/dxml/folderprofiles itself is missing.
	 */
	public static Node getPresetFromFolderProfile(Session session, String outputName) throws RepositoryException {
		Node folderProfilePathNode = session.getNode("/var/dxml/folderprofiles");
		NodeIterator folderProfiles = folderProfilePathNode.getNodes();

		while (folderProfiles.hasNext()) {
			Node folderProfile = folderProfiles.nextNode();
			if (folderProfile.hasNode("presets")) {
				Node presetsNodeInFolderProfile = folderProfile.getNode("presets");
				NodeIterator presets = presetsNodeInFolderProfile.getNodes();

				while (presets.hasNext()) {
					Node child = presets.nextNode();
					String nodeName = child.getName();
					if (StringUtils.equals(nodeName, outputName)) {
						return child;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns preset node, null if not found
	 */
	public static Node getPresetNode(String sourcePath, Session session, String outputName) throws RepositoryException {
		// Lookup order: the map's named outputs, then its /jcr:content/presets, then any folder
		// profile. The first hit wins, so a named output hides a folder-profile preset with the
		// same name.
		Node outputPresetNode = null;
		if (session.nodeExists(sourcePath + "/jcr:content/metadata/namedoutputs/" + outputName)) {
			outputPresetNode = session.getNode(sourcePath + "/jcr:content/metadata/namedoutputs/" + outputName);
		} else if (session.nodeExists(sourcePath + "/jcr:content/presets/" + outputName)) {
			outputPresetNode = session.getNode(sourcePath + "/jcr:content/presets/" + outputName);
		} else {
			outputPresetNode = Preset.getPresetFromFolderProfile(session, outputName);
		}
		return outputPresetNode;
	}

	/**
	 * Returns null both when no preset node is found and when a repository error occurs. An
	 * IllegalArgumentException from getFromNode for an unknown type is not caught.
	 */
	public static Preset getPreset(String mapPath, Session session, String outputName) {
		try {
			Node outputPresetNode = getPresetNode(mapPath, session, outputName);
			if (outputPresetNode == null)
				return null;
			return Preset.getFromNode(outputPresetNode);
		} catch (RepositoryException e) {
			LOG.error("Error in getting preset", e);
		}
		return null;
	}

	/**
	 * Needs repoPath, which only getFromNode sets. Stamps the current time and lastPublishedPath
	 * on the preset node and saves the session right away.
	 */
	public void updateLastPublishingAuditDetails(Session session) throws RepositoryException {
		// Reopened by path through the given session, so this works even if the node this preset
		// was loaded from belonged to another session.
		Node node = session.getNode(repoPath);
		node.setProperty("fmdita-lastPublished", Calendar.getInstance());
		node.setProperty("fmdita-lastPublishedPath", lastPublishedPath);
		session.save();
	}

		public String getRepoPath() {
		return repoPath;
	}
	
	public void setOutputType(OutputType outputType) {
		this.outputType = outputType;
	}
	
	


public boolean getIsStp() {
		return isStp;
	}

	public void setIsStp(boolean isStp) {
		this.isStp = isStp;
	}

	public String getPresetData() {
		return presetData;
	}

	public String getFranklinProfile() {
		return profile;
	}
	
	public Boolean getRepublishSidenav() {
		return republishSidenav;
	}
	
	public Boolean getPushToFranklinLive() {
		return pushToFranklinLive;
	}

	public String getNodesWithClassesToConvertToBlocks() {
		return nodesWithClassesToConvertToBlocks;
	}

	public String getNodesToRemoveWithClasses() {
		return nodesToRemoveWithClasses;
	}
	
	public String getGitOwner() {
		return gitOwner;
	}
	public String getGitRepo() {
		return gitRepo;
	}
	public String getGitBranch() {
		return gitBranch;
	}

	public String getGitRootFolder() {
		return gitRootFolder;
	}
	

	public String getOutputName() {
		return this.outputName;
	}
	public Preset setOutputName(String outputName) {
		this.outputName = outputName;
		return this;
	}
	public Boolean getUseBaseline() {
		return this.useBaseline;
	}
	public Preset setUseBaseline(Boolean useBaseline) {
		this.useBaseline = useBaseline;
		return this;
	}
	public String getBaselineName() {
		return this.baselineName;
	}
	public Preset setBaselineName(String baselineName) {
		this.baselineName = baselineName;
		return this;
	}
	public boolean isCreateDiffOutput() {
		return this.createDiffOutput;
	}
	public Preset setCreateDiffOutput(boolean createDiffOutput) {
		this.createDiffOutput = createDiffOutput;
		return this;
	}
	public String getConditionMode() {
		return this.conditionMode;
	}
	public Preset setConditionMode(String conditionMode) {
		this.conditionMode = conditionMode;
		return this;
	}
	public String getConditionPreset() {
		return this.conditionPreset;
	}
	public Preset setConditionPreset(String conditionPreset) {
		this.conditionPreset = conditionPreset;
		return this;
	}
	public String getDitaValPath() {
		return this.ditaValPath;
	}	
	public Preset setDitaValPath(String ditaValPath) {
		this.ditaValPath = ditaValPath;
		return this;
	}
	public String getDiffBaseline() {
		return this.diffBaseline;
	}
	public Preset setDiffBaseline(String diffBaseline) {
		this.diffBaseline = diffBaseline;
		return this;
	}
	public String getOutputPath() {
		return this.outputPath;
	}

	public Preset setOutputPath(String outputPath) {
		this.outputPath = outputPath;
		return this;
	}

	public Boolean getGenerateSplitPDF() {
		return this.generateSplitPDF;
	}

	public Preset setGenerateSplitPDF(Boolean generateSplitPDF) {
		this.generateSplitPDF = generateSplitPDF;
		return this;
	}

	public String getPostPublishWorkflow() {
		return this.postPublishWorkflow;
	}

	public Preset setPostPublishWorkflow(String postPublishWorkflow) {
		this.postPublishWorkflow = postPublishWorkflow;
		return this;
	}

	public String getTemplatePath() {
		return this.templatePath;
	}

	public Preset setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
		return this;
	}

	public String getFileName() {
		return this.fileName;
	}

	public Preset setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public String getXmpFilePath() {
		return this.xmpFilePath;
	}

	public Preset setXmpFilePath(String xmpFilePath) {
		this.xmpFilePath = xmpFilePath;
		return this;
	}

	public boolean isFlattenFiles() {
		return this.flattenFiles;
	}

	public Preset setFlattenFiles(boolean flattenFiles) {
		this.flattenFiles = flattenFiles;
		return this;
	}

	public boolean isRetainTempFiles() {
		return this.retainTempFiles;
	}

	public Preset setRetainTempFiles(boolean retainTempFiles) {
		this.retainTempFiles = retainTempFiles;
		return this;
	}

	public Preset setPresetData(String presetData) {
		this.presetData = presetData;
		return this;
	}

	public Preset setRepublishSidenav(Boolean republishSidenav) {
		this.republishSidenav = republishSidenav;
		return this;
	}

	public Preset setPushToFranklinLive(Boolean pushToFranklinLive) {
		this.pushToFranklinLive = pushToFranklinLive;
		return this;
	}

	public Preset setNodesWithClassesToConvertToBlocks(String nodesWithClassesToConvertToBlocks) {
		this.nodesWithClassesToConvertToBlocks = nodesWithClassesToConvertToBlocks;
		return this;
	}

	public Preset setNodesToRemoveWithClasses(String nodesToRemoveWithClasses) {
		this.nodesToRemoveWithClasses = nodesToRemoveWithClasses;
		return this;
	}

	public Preset setGitRepo(String gitRepo) {
		this.gitRepo = gitRepo;
		return this;
	}

	public Preset setGitOwner(String gitOwner) {
		this.gitOwner = gitOwner;
		return this;
	}

	public Preset setGitBranch(String gitBranch) {
		this.gitBranch = gitBranch;
		return this;
	}

	public Preset setGitRootFolder(String gitRootFolder) {
		this.gitRootFolder = gitRootFolder;
		return this;
	}
	
	
	public Preset setPresetName(String presetName) {
		this.presetName = presetName;
		return this;
	}
	public String getOutputTitle() {
		return this.outputTitle;
	}

	public Preset setOutputTitle(String outputTitle) {
		this.outputTitle = outputTitle;
		return this;
	}	
	
    /**
     * Name/id pair of an FMPS preset. The fields are package-private so saveFMPSPreset can read
     * them directly; only id has a public getter.
     */
    public static class FMPSPreset {
        String name;
        String id;

        /**
         * Package-private, so instances come from readFMPSPreset, the Preset constructor, or other
         * code in this package.
         */
        FMPSPreset(String nameArg, String idArg) {
            name = nameArg;
            id = idArg;
        }

        public String getId() {
          return id;
        }
    }
}
