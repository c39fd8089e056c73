/*
 * Tree node for a site table of contents: each item has a display name, an output path, mutable
 * child items, and active and visible flags that both default to true. Setters return this for
 * chaining, and addTocItem appends to whatever list is currently held as children.
 */
package com.adobe.dxml.article.publish.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NativeAEMSiteTOCItem {
  private String displayName;
  private String outputPath;
  private List<NativeAEMSiteTOCItem> children = new ArrayList<>();
  private boolean isActive = true;
  private boolean isVisible = true;

  public NativeAEMSiteTOCItem setDisplayName(String displayName) {
    this.displayName = displayName;
    return this;
  }

  public NativeAEMSiteTOCItem setOutputPath(String outputPath) {
    this.outputPath = outputPath;
    return this;
  }

  /**
   * Replaces the list itself, so later addTocItem calls modify the list the caller passed in.
   */
  public NativeAEMSiteTOCItem setChildren(List<NativeAEMSiteTOCItem> children) {
    this.children = children;
    return this;
  }

  public void addTocItem(NativeAEMSiteTOCItem tocItem) {
    children.add(tocItem);
  }

  public String getDisplayName() {
    return this.displayName;
  }

  public String getOutputPath() {
    return this.outputPath;
  }

  public List<NativeAEMSiteTOCItem> getChildren() {
    return this.children;
  }

  /**
   * Equality compares name, path and children recursively, but ignores the active and visible
   * flags.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    NativeAEMSiteTOCItem that = (NativeAEMSiteTOCItem) o;
    if (!Objects.equals(displayName, that.displayName))
      return false;
    if (!Objects.equals(outputPath, that.outputPath))
      return false;
    return Objects.equals(children, that.children);
  }

  public boolean isVisible() {
    return isVisible;
  }

  public NativeAEMSiteTOCItem setVisible(boolean visible) {
    isVisible = visible;
    return this;
  }

  public boolean isActive() {
    return isActive;
  }

  public NativeAEMSiteTOCItem setActive(boolean active) {
    isActive = active;
    return this;
  }
}
