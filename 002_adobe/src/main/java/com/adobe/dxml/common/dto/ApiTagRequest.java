package com.adobe.dxml.common.dto;

import java.util.List;

/**
 * Request body of the tag creation API, read from JSON: the tags to create or update.
 */
public class ApiTagRequest {

    /**
     * No setter or constructor, so only field-level JSON reading fills it.
     */
    private List<Tag> tags;

    public List<Tag> getTags() {
        return tags;
    }
}
