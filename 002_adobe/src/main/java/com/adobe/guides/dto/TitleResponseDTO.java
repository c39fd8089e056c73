/*
 * Immutable pair of a title string and a Boolean deleted flag, both fixed at construction; the
 * flag may be null.
 */
package com.adobe.guides.dto;

public class TitleResponseDTO {
    private final String title;
    private final Boolean isDeleted;

    public TitleResponseDTO(String title, Boolean isDeleted) {
        this.title = title;
        this.isDeleted = isDeleted;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getDeleted() {
        return isDeleted;
    }
}
