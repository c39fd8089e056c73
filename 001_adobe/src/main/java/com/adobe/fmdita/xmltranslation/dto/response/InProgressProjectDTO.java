/*
 * Immutable response entry for a project in progress, holding a title, a url, a created-by-me flag
 * and a creation time, set once by the constructor; the boxed fields may be null.
 */
package com.adobe.fmdita.xmltranslation.dto.response;

public class InProgressProjectDTO {
    private final String title;
    private final String url;
    private final Boolean createdByMe;
    private final Long createdOn;

    public InProgressProjectDTO(String title, String url, Boolean createdByMe, Long createdOn) {
        this.title = title;
        this.url = url;
        this.createdByMe = createdByMe;
        this.createdOn = createdOn;
    }

    public String getTitle() {return title;}

    public String getUrl() {return url;}
    public Boolean getCreatedByMe() {
        return createdByMe;
    }
    public Long getCreatedOn() {return createdOn;}
}
