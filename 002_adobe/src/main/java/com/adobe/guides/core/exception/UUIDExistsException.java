package com.adobe.guides.core.exception;

/**
 * Checked: a file to import clashes with an existing node. path is the import target, otherpath
 * the node already there, uuid its UUID (may be null). isMovable tells whether the existing node
 * may be moved into the target folder, isRefAGuid whether it was matched by UUID.
 */
public class UUIDExistsException extends Exception {

    /**
     * The fields are public and can be changed after construction.
     */
    public String path;

    public String otherpath;

    public String uuid;

    public boolean isMovable;

    public boolean isRefAGuid;

    public UUIDExistsException(String path, String otherpath, String uuid, boolean isMovable, boolean isRefAGuid) {
        // For example "UUID conflict for /a/x.dita with /b/x.dita"; uuid is not part of the
        // message.
        super("UUID conflict for " + path + " with " + otherpath);
        this.path = path;
        this.otherpath = otherpath;
        this.uuid = uuid;
        this.isMovable = isMovable;
        this.isRefAGuid = isRefAGuid;
    }
}
