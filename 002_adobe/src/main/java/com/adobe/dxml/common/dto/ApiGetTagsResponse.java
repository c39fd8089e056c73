package com.adobe.dxml.common.dto;

import com.adobe.dxml.common.response.ApiResponse;

import java.util.Map;

/**
 * Response of the tag listing API: the tags found, keyed as the tag service gives them.
 */
public class ApiGetTagsResponse extends ApiResponse {

    /**
     * Stored as passed and null until set; no getter is defined here.
     */
    private Map<String, String> tagsList;

    public void setTagsList(final Map<String, String> tagsList) {
        this.tagsList = tagsList;
    }
}
