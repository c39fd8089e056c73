/*
 * Holds one peer link: the target file path, an xref id and the link text, with setters that
 * return this so calls can be chained.
 */
package com.adobe.fmdita.link.dto;

public class PeerLinkDto {
    private String filePath;
    private String xrefid;

    /**
     * Starts as the empty string, so link text is non-null unless a caller sets it to null.
     */
    private String linktext="";

    public String getFilePath() {
        return filePath;
    }

    public PeerLinkDto setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public String getXrefid() {
        return xrefid;
    }

    public PeerLinkDto setXrefid(String xrefid) {
        this.xrefid = xrefid;
        return this;
    }

    public String getLinktext() {
        return linktext;
    }

    public PeerLinkDto setLinktext(String linktext) {
        this.linktext = linktext;
        return this;
    }
}
