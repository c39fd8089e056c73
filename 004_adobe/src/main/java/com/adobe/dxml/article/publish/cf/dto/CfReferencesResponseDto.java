/*
 * Mutable carrier for one content fragment reference produced by CfReferencesService, holding its
 * repository path, title, node name, model, publish time, publish conditions and a flat map of its
 * string properties. Every setter returns this, so an instance can be built in one chained
 * expression, as the service does.
 */
package com.adobe.dxml.article.publish.cf.dto;

import com.adobe.guides.dto.PublishConditionsDto;

import java.util.Map;

public class CfReferencesResponseDto {
  private String path;
  private String title;
  private String name;
  private String model;
  /**
   * Boxed, so an absent publish time stays null rather than becoming zero.
   */
  private Long publishTime;
  private PublishConditionsDto publishConditions;
  /**
   * Property name to value, filled from the fragment's master node; only single-valued string
   * properties appear here.
   */
  private Map<String, String> mapping;

  public String getPath() {
    return path;
  }

  public CfReferencesResponseDto setPath(String path) {
    this.path = path;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public CfReferencesResponseDto setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getName() {
    return name;
  }

  public CfReferencesResponseDto setName(String name) {
    this.name = name;
    return this;
  }

  public String getModel() {
    return model;
  }

  public CfReferencesResponseDto setModel(String model) {
    this.model = model;
    return this;
  }

  public Long getPublishTime() {
    return publishTime;
  }

  public CfReferencesResponseDto setPublishTime(Long publishTime) {
    this.publishTime = publishTime;
    return this;
  }

  public PublishConditionsDto getPublishConditions() {
    return publishConditions;
  }

  public CfReferencesResponseDto setPublishConditions(PublishConditionsDto publishConditions) {
    this.publishConditions = publishConditions;
    return this;
  }

  public Map<String, String> getMapping() {
    return mapping;
  }

  public CfReferencesResponseDto setMapping(Map<String, String> mapping) {
    this.mapping = mapping;
    return this;
  }
}
