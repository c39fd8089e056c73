/*
 * Carries the inputs of a mapping request: a folder profile, a global-mapping flag and a topic
 * path. The constructor sets all three, and each setter returns the same instance so calls can be
 * chained.
 */
package com.adobe.fmdita.xmleditor.cf.dto;

public class CfMappingRequestDto {

  private String selectedFolderProfile;
  private boolean globalMapping;
  private String topicPath;

  public CfMappingRequestDto(String selectedFolderProfile, boolean globalMapping, String topicPath) {
    this.globalMapping = globalMapping;
    this.topicPath = topicPath;
    this.selectedFolderProfile = selectedFolderProfile;
  }

  public String getSelectedFolderProfile() {
    return selectedFolderProfile;
  }

  /**
   * Returning this lets updates chain, as in dto.setTopicPath(p).setGlobalMapping(true).
   */
  public CfMappingRequestDto setSelectedFolderProfile(String selectedFolderProfile) {
    this.selectedFolderProfile = selectedFolderProfile;
    return this;
  }

  public boolean isGlobalMapping() {
    return globalMapping;
  }

  public CfMappingRequestDto setGlobalMapping(boolean globalMapping) {
    this.globalMapping = globalMapping;
    return this;
  }

  public String getTopicPath() {
    return topicPath;
  }

  public CfMappingRequestDto setTopicPath(String topicPath) {
    this.topicPath = topicPath;
    return this;
  }
}
