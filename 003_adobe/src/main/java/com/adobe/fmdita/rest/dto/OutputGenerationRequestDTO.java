/*
 * Request for output generation from a preset and a map path, both required when Jackson binds
 * through the annotated constructor; nodejs, templatePath and the file list are optional. The file
 * list is read only through getTopicsSelectedToPublish and written through setFilesToPublish, so
 * those two names refer to one field. Every setter returns this for chaining.
 */
package com.adobe.fmdita.rest.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Object to received the request params.
 */
public class OutputGenerationRequestDTO {
  private String presetName;
  private String mapPath;
  private String nodejs;
  private String templatePath;
  /**
   * Null unless given in JSON or set later; the four-argument constructor never assigns it.
   */
  private List<String> filesToPublish;

  public OutputGenerationRequestDTO() {
  }

  @JsonCreator
  public OutputGenerationRequestDTO(@JsonProperty(value = "presetName", required = true) String presetName,
                                    @JsonProperty(value = "mapPath", required = true) String mapPath,
                                    @JsonProperty("nodejs") String nodejs,
                                    @JsonProperty("templatePath") String templatePath,
                                    @JsonProperty("filesToPublish") List<String> filesToPublish) {
    this.presetName = presetName;
    this.mapPath = mapPath;
    this.nodejs = nodejs;
    this.templatePath = templatePath;
    this.filesToPublish = filesToPublish;
  }

  /**
   * Programmatic constructor without the file list, which stays null until setFilesToPublish is
   * called.
   */
  public OutputGenerationRequestDTO(String presetName, String mapPath, String nodejs,
                                    String templatePath) {
    this.presetName = presetName;
    this.mapPath = mapPath;
    this.nodejs = nodejs;
    this.templatePath = templatePath;
  }

  public String getPresetName() {
    return presetName;
  }

  public String getMapPath() {
    return mapPath;
  }

  public String getNodejs() {
    return nodejs;
  }

  public String getTemplatePath() {
    return templatePath;
  }

  public OutputGenerationRequestDTO setPresetName(String presetName) {
    this.presetName = presetName;
    return this;
  }

  public OutputGenerationRequestDTO setMapPath(String mapPath) {
    this.mapPath = mapPath;
    return this;
  }

  public OutputGenerationRequestDTO setNodejs(String nodejs) {
    this.nodejs = nodejs;
    return this;
  }

  public OutputGenerationRequestDTO setTemplatePath(String templatePath) {
    this.templatePath = templatePath;
    return this;
  }

  /**
   * Returns the stored list reference itself, not a copy, and null when no files were given.
   */
  public List<String> getTopicsSelectedToPublish() {
    return this.filesToPublish;
  }

  public OutputGenerationRequestDTO setFilesToPublish(List<String> filesToPublish) {
    this.filesToPublish = filesToPublish;
    return this;
  }
}
