package com.adobe.dxml.upload.wrapper.api.dto;

/**
 * Outcome of the id conflict check of an upload: the requested path, the path of the file that
 * holds the same id, whether that file is to be moved to the requested path, and whether there is a conflict.
 */
public class AssetMoveDto {
    private final String originalPath;
    private final String newPath;
    private final boolean shouldMove;
    private final boolean conflict;

    /**
     * All four values are fixed at construction; the two flags are independent, nothing here ties
     * shouldMove to conflict.
     */
    public AssetMoveDto(String originalPath, String newPath, boolean shouldMove, boolean conflict) {
        this.originalPath = originalPath;
        this.newPath = newPath;
        this.shouldMove = shouldMove;
        this.conflict = conflict;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getNewPath() {
        return newPath;
    }

    public boolean isShouldMove() {
        return shouldMove;
    }

    public boolean isConflict() {
        return conflict;
    }
}
