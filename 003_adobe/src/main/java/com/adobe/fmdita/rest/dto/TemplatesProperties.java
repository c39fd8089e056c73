/*
 * Holds title, description and jcrTitle overrides in package-private fields; only title has a
 * setter.
 */
package com.adobe.fmdita.rest.dto;

public class TemplatesProperties {
    String title;
    String description;
    String jcrTitle;

    public String getTitle(){
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getJcrTitle() {
        return jcrTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
