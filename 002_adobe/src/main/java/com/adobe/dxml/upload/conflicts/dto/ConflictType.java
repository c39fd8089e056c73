package com.adobe.dxml.upload.conflicts.dto;

/**
 * Why an uploaded file clashes with an existing one: same id, or same name.
 */
public enum ConflictType {
    /**
     * The file's id is already taken; NAME_CONFLICT means its name is.
     */
    UUID_CONFLICT,
    NAME_CONFLICT
}
