/*
 * Mutable state shared across one native AEM site publish run: the preset, path roots, the pages
 * each map resource targets, sibling ordering, the set of assets already present, a publish
 * counter and several lookup maps keyed by topic or output page path. Most members are plain
 * getters, setters or add methods that write straight into the held maps and lists, so every
 * caller holding this object sees the others' changes. The asset set must be loaded with
 * setExistingResources, and commonAncestor set, before isResourceAvailable can report true.
 */
package com.adobe.dxml.article.publish.dto;

import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.ditacore.MapTOCEntry;
import com.adobe.guides.core.dto.PresetDto;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeAemSitePublishingContextDto {
  private static final Logger log = LoggerFactory.getLogger(NativeAemSitePublishingContextDto.class);
  private PresetDto presetDto;
  private String commonAncestor;
  private String directoryPath;
  private String rootMapPath;
  private String rootMapOutputPath;
  /**
   * Insertion ordered, so iterating the map, or the copy from getTargetLocation, follows the order
   * keys were first added.
   */
  private Map<String, Set<String>> targetLocation = new LinkedHashMap<>();
  private Map<String, List<String>> siblingOrder = new HashMap<>();
  /**
   * Null until setExistingResources runs; isResourceAvailable treats null as having no assets.
   */
  private Set<String> existingResources;
  private List<String> unorderedNodes = new ArrayList<>();

  private Map<String, Boolean> existingPages;
  private int publishCount;
  private String executionId;

  private Map<String, String> allRefsVersionPathUsingBaseline;

  private HashMap<String, MapTOCEntry> entryOfEachOutputLocation = new HashMap<>();

  private HashSet<String> leftOverTopics = new HashSet<>();
  private Map<String, String> outputPagePathMap;
  private Map<String, String> outputPageNameMap = new HashMap<>();
  private String outputCategoryPath;
  private Map<String, String> titleMap;

  public NativeAemSitePublishingContextDto() {
    this.outputPagePathMap = new HashMap<>();
    this.titleMap = new HashMap<>();
  }

  public PresetDto getPresetDto() {
    return presetDto;
  }

  public NativeAemSitePublishingContextDto setPresetDto(PresetDto presetDto) {
    this.presetDto = presetDto;
    return this;
  }

  /**
   * Stores the given map as is, replacing the LinkedHashMap default, so iteration order then
   * depends on the caller's map.
   */
  public NativeAemSitePublishingContextDto setTargetLocation(Map<String, Set<String>> targetLocation) {
    this.targetLocation = targetLocation;
    return this;
  }

  public String getCommonAncestor() {
    return commonAncestor;
  }

  public NativeAemSitePublishingContextDto setCommonAncestor(String commonAncestor) {
    this.commonAncestor = commonAncestor;
    return this;
  }

  public String getDirectoryPath() {
    return directoryPath;
  }

  public NativeAemSitePublishingContextDto setDirectoryPath(String directoryPath) {
    this.directoryPath = directoryPath;
    return this;
  }

  public String getRootMapPath() {
    return rootMapPath;
  }

  public NativeAemSitePublishingContextDto setRootMapPath(String rootMapPath) {
    this.rootMapPath = rootMapPath;
    return this;
  }

  public Map<String, Set<String>> getTargetLocation() {
    // The copy is shallow: the map is new, but its Set values are the same objects held here, so
    // changing a set through it changes this context.
    return new LinkedHashMap<>(targetLocation);
  }

  public void addTargetLocation(String keyMapResourceName, String pagePath) {
    Set<String> targetLocationSet = targetLocation.get(keyMapResourceName);
    // Creates the set on first use of a key; the put afterwards matters only for that newly
    // created set.
    if (targetLocationSet == null) {
      targetLocationSet = new HashSet<>();
    }
    targetLocationSet.add(pagePath);
    targetLocation.put(keyMapResourceName, targetLocationSet);
  }

  public void removeFromTargetLocation(String keyMapResourceName, String pagePath) {
    Set<String> targetLocationSet = targetLocation.get(keyMapResourceName);
    if (targetLocationSet != null) {
      targetLocationSet.remove(pagePath);
    }

  }

  /**
   * Returns the live set, or null for an unknown key, unlike getSiblingOrder which substitutes an
   * empty list.
   */
  public Set<String> getFromTargetLocation(String keyMapResourceName) {
    return targetLocation.get(keyMapResourceName);
  }

  public int getPublishCount() {
    return publishCount;
  }

  /**
   * Returns this so the increment can be chained with other setters.
   */
  public NativeAemSitePublishingContextDto incrementPublishCount() {
    this.publishCount++;
    return this;
  }

  public NativeAemSitePublishingContextDto setPublishCount(int publishCount) {
    this.publishCount = publishCount;
    return this;
  }

  public Map<String, Boolean> getExistingPages() {
    return existingPages;
  }

  public NativeAemSitePublishingContextDto setExistingPages(Map<String, Boolean> existingPages) {
    this.existingPages = existingPages;
    return this;
  }

  public void addSiblingOrder(String keyMapResourceName, List<String> value) {
    siblingOrder.put(keyMapResourceName, value);
  }

  public List<String> getSiblingOrder(String keyMapResourceName) {
    // The empty list for an unknown key is fresh and not stored, so adding to it has no effect on
    // this context.
    if (!siblingOrder.containsKey(keyMapResourceName)) {
      return new ArrayList<>();
    }
    return siblingOrder.get(keyMapResourceName);
  }

  public List<String> getUnorderedNodes() {
    return unorderedNodes;
  }

  public NativeAemSitePublishingContextDto setUnorderedNodes(List<String> unorderedNodes) {
    this.unorderedNodes = unorderedNodes;
    return this;
  }

  public void addUnorderedNodes(String mapResourcePath) {
    // Keeps the list free of duplicates with a linear contains check, preserving first-insertion
    // order.
    if (unorderedNodes.contains(mapResourcePath)) {
      return;
    }
    unorderedNodes.add(mapResourcePath);
  }

  public String getExecutionId() {
    return executionId;
  }

  public NativeAemSitePublishingContextDto setExecutionId(String executionId) {
    this.executionId = executionId;
    return this;
  }

  public NativeAemSitePublishingContextDto setExistingResources(String assetsListPath) {
    // Starts from a new empty set on each call, so a second call replaces rather than merges the
    // earlier asset list.
    existingResources = new HashSet<>();
    try (FileInputStream fileInputStream = new FileInputStream(assetsListPath)) {
      // Expects a JSON file whose assets field is an array, each element's text becoming one
      // entry. Any failure, including a missing file or a missing assets field, is logged and not
      // rethrown, leaving the set holding whatever was added before it.
      JsonNode json = JsonUtils.getInstance().getObjectFromFileStream(fileInputStream, JsonNode.class);
      JsonNode assets = json.get("assets");
      assets.forEach(image -> existingResources.add(image.asText()));
    } catch (Exception e) {
      log.error("Failed to load image list file from {}", assetsListPath, e);
    }
    return this;
  }

  public boolean isResourceAvailable(String resourcePath) {
    // Matches by the path relative to commonAncestor, so entries in the asset list only match if
    // they are stored as relative paths.
    String relativePath = PathUtils.getRelativePath(commonAncestor, resourcePath);
    if (existingResources != null && existingResources.contains(relativePath)) {
      return true;
    }
    return false;
  }

  public Map<String, String> getAllRefsVersionPathUsingBaseline() {
    return allRefsVersionPathUsingBaseline;
  }

  public NativeAemSitePublishingContextDto setAllRefsVersionPathUsingBaseline(
      Map<String, String> allRefsVersionPathUsingBaseline) {
    this.allRefsVersionPathUsingBaseline = allRefsVersionPathUsingBaseline;
    return this;
  }

  public String getRootMapOutputPath() {
    return rootMapOutputPath;
  }

  public NativeAemSitePublishingContextDto setRootMapOutputPath(String rootMapOutputPath) {
    this.rootMapOutputPath = rootMapOutputPath;
    return this;
  }

  public void addEntryForTargetLocation(String targetLocation, MapTOCEntry entry) {
    entryOfEachOutputLocation.put(targetLocation, entry);
  }

  public MapTOCEntry getEntryForTargetLocation(String targetLocation) {
    return entryOfEachOutputLocation.get(targetLocation);
  }

  public void addLeftOverTopics(String topicPath) {
    leftOverTopics.add(topicPath);

  }

  public Map<String, String> getOutputPagePathMap() {
    return outputPagePathMap;
  }

  /**
   * Keyed by output page path; a repeated path overwrites the earlier content.
   */
  public NativeAemSitePublishingContextDto addToOutputPagePathMap(String outputPagePath, String outputContent) {
    this.outputPagePathMap.put(outputPagePath, outputContent);
    return this;
  }

  public Map<String, String> getOutputPageNameMap() {
    return outputPageNameMap;
  }

  public NativeAemSitePublishingContextDto addToOutputPageNameMap(String topicPath, String outputPageName) {
    this.outputPageNameMap.put(topicPath, outputPageName);
    return this;
  }

  public String getOutputCategoryPath() {
    return outputCategoryPath;
  }

  public NativeAemSitePublishingContextDto setOutputCategoryPath(String outputCategoryPath) {
    this.outputCategoryPath = outputCategoryPath;
    return this;
  }

  public Map<String, String> getTitleMap() {
    return titleMap;
  }

  public NativeAemSitePublishingContextDto addTitleForTitleMap(String topicPath, String title) {
    this.titleMap.put(topicPath, title);
    return this;
  }

}
