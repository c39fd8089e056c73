/*
 * Carries a preset's publishing settings as a mutable bean whose setters all return this for
 * chaining. Three settings are boxed Boolean and start as null, so callers can tell unset from
 * false. The two lists start empty, and the arrays and nested objects start null. Every value is
 * stored and returned by reference, without copying or checks.
 */
package com.adobe.guides.core.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of an output preset that site publishing reads; setters chain.
 */
public class PresetDto {

	private String targetPath;
	private String folderTemplatePath;
	private String pageTemplatePath;
	private String searchpageTemplatePath;
	private String homepageTemplatePath;
	private boolean conversationalSearchEnabled;
	private String outputName;
	private boolean stp;
	private String outputTitle;
	/**
	 * Starts as an empty list, but the setter stores the caller's list itself, so passing null
	 * makes the getter return null and later edits by the caller show here.
	 */
	private List<String> topicsSelectedToPublish = new ArrayList<>();
	/**
	 * Array stored and returned as passed; null until set, like ditaValPathList.
	 */
	private String[] metadataList;
	/**
	 * Boxed like useBaseline and deleteorphanpages: null means unset, and unboxing a null into a
	 * boolean throws NullPointerException.
	 */
	private Boolean passDITAMapMetadata;
	private Boolean useBaseline;
	private String createPagenameUsing;
	private String[] ditaValPathList;
	private Boolean deleteorphanpages;
	/**
	 * Primitive and separate from deleteorphanpages; false until set, whatever deleteorphanpages
	 * holds.
	 */
	private boolean deleteOrphanPagesWithRootMap;
	/**
	 * Same start and ownership rule as topicsSelectedToPublish.
	 */
	private List<StpConditionsBaseDto> stpConditions = new ArrayList<>();
	/**
	 * Null until set; nothing here builds a default context.
	 */
	private PresetPublishContextDto presetPublishContextDto;
	private boolean enableV1CrossMap;

	public String getTargetPath() {
		return targetPath;
	}

	public PresetDto setTargetPath(String targetPath) {
		this.targetPath = targetPath;
		return this;
	}

	public String getFolderTemplatePath() {
		return folderTemplatePath;
	}

	public PresetDto setFolderTemplatePath(String folderTemplatePath) {
		this.folderTemplatePath = folderTemplatePath;
		return this;
	}

	public String getPageTemplatePath() {
		return pageTemplatePath;
	}

	public PresetDto setPageTemplatePath(String pageTemplatePath) {
		this.pageTemplatePath = pageTemplatePath;
		return this;
	}

	public String getSearchpageTemplatePath() {
		return searchpageTemplatePath;
	}

	public PresetDto setSearchpageTemplatePath(String searchpageTemplatePath) {
		this.searchpageTemplatePath = searchpageTemplatePath;
		return this;
	}

	public String getHomepageTemplatePath() {
		return homepageTemplatePath;
	}

	public PresetDto setHomepageTemplatePath(String homepageTemplatePath) {
		this.homepageTemplatePath = homepageTemplatePath;
		return this;
	}

	/**
	 * A boolean read named with get, not is, unlike isStp and the other primitive flags.
	 */
	public boolean getConversationalSearchEnabled() {
		return conversationalSearchEnabled;
	}

	public PresetDto setConversationalSearchEnabled(boolean conversationalSearchEnabled) {
		this.conversationalSearchEnabled = conversationalSearchEnabled;
		return this;
	}

	public String getOutputName() {
		return outputName;
	}

	public PresetDto setOutputName(String outputName) {
		this.outputName = outputName;
		return this;
	}

	public boolean isStp() {
		return stp;
	}

	/**
	 * The setter is setIsStp while the getter is isStp, so tools that derive property names from
	 * method names see isStp for writing and stp for reading.
	 */
	public PresetDto setIsStp(boolean stp) {
		this.stp = stp;
		return this;
	}

	public String getOutputTitle() {
		return outputTitle;
	}

	public PresetDto setOutputTitle(String outputTitle) {
		this.outputTitle = outputTitle;
		return this;
	}

	public List<String> getTopicsSelectedToPublish() {
		return topicsSelectedToPublish;
	}

	public PresetDto setTopicsSelectedToPublish(List<String> topicsSelectedToPublish) {
		this.topicsSelectedToPublish = topicsSelectedToPublish;
		return this;
	}

	public String[] getMetadataList() {
		return metadataList;
	}

	public PresetDto setMetadataList(String[] metadataList) {
		this.metadataList = metadataList;
		return this;
	}

	/**
	 * May return null; check before using it as a boolean.
	 */
	public Boolean getPassDITAMapMetadata() {
		return passDITAMapMetadata;
	}

	public PresetDto setPassDITAMapMetadata(Boolean passDITAMapMetadata) {
		this.passDITAMapMetadata = passDITAMapMetadata;
		return this;
	}

	public Boolean getUseBaseline() {
		return useBaseline;
	}

	public PresetDto setUseBaseline(Boolean useBaseline) {
		this.useBaseline = useBaseline;
		return this;
	}

	public String getCreatePagenameUsing() {
		return createPagenameUsing;
	}

	public PresetDto setCreatePagenameUsing(String createPagenameUsing) {
		this.createPagenameUsing = createPagenameUsing;
		return this;
	}

	public String[] getDitaValPathList() {
		return ditaValPathList;
	}

	public PresetDto setDitaValPathList(String[] ditaValPathList) {
		this.ditaValPathList = ditaValPathList;
		return this;
	}

	/**
	 * Same null rule as getPassDITAMapMetadata.
	 */
	public Boolean getDeleteorphanpages() {
		return deleteorphanpages;
	}

	public PresetDto setDeleteorphanpages(Boolean deleteorphanpages) {
		this.deleteorphanpages = deleteorphanpages;
		return this;
	}

	public boolean isDeleteOrphanPagesWithRootMap() {
		return deleteOrphanPagesWithRootMap;
	}

	public PresetDto setDeleteOrphanPagesWithRootMap(boolean deleteOrphanPagesWithRootMap) {
		this.deleteOrphanPagesWithRootMap = deleteOrphanPagesWithRootMap;
		return this;
	}

	public List<StpConditionsBaseDto> getStpConditions() {
		return stpConditions;
	}

	/**
	 * Replaces the list object, so the empty list made at construction is dropped.
	 */
	public PresetDto setStpConditions(List<StpConditionsBaseDto> stpConditions) {
		this.stpConditions = stpConditions;
		return this;
	}

	public PresetPublishContextDto getPresetPublishContextDto() {
		return presetPublishContextDto;
	}

	public PresetDto setPresetPublishContextDto(PresetPublishContextDto presetPublishContextDto) {
		this.presetPublishContextDto = presetPublishContextDto;
		return this;
	}

	public boolean isEnableV1CrossMap() {
		return enableV1CrossMap;
	}

	public PresetDto setEnableV1CrossMap(boolean enableV1CrossMap) {
		this.enableV1CrossMap = enableV1CrossMap;
		return this;
	}
}
