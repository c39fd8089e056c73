/*
 * Mutable holder for one cross-reference's values: xref id, current UUID, destination key, source
 * title, link text and a flag for using the xref id. Each setter returns this, so a value can be
 * built in one chained expression; useXrefid starts false and the strings start null.
 */
package com.adobe.fmdita.reports.pojo;

public class PeerVisitorDao {
    private String xrefid;
    private String currentUUID;
    private String destKey;
    private String sourceTitle;
    private boolean useXrefid;
    private String linkText;

    public String getXrefid() {
        return xrefid;
    }

    public PeerVisitorDao setXrefid(String xrefid) {
        this.xrefid = xrefid;
        return this;
    }

    public String getCurrentUUID() {
        return currentUUID;
    }

    public PeerVisitorDao setCurrentUUID(String currentUUID) {
        this.currentUUID = currentUUID;
        return this;
    }

    public String getDestKey() {
        return destKey;
    }

    public PeerVisitorDao setDestKey(String destKey) {
        this.destKey = destKey;
        return this;
    }

    public String getSourceTitle() {
        return sourceTitle;
    }

    public PeerVisitorDao setSourceTitle(String sourceTitle) {
        this.sourceTitle = sourceTitle;
        return this;
    }

    public boolean isUseXrefid() {
        return useXrefid;
    }

    public PeerVisitorDao setUseXrefid(boolean useXrefid) {
        this.useXrefid = useXrefid;
        return this;
    }

    public String getLinkText() {
        return linkText;
    }

    public PeerVisitorDao setLinkText(String linkText) {
        this.linkText = linkText;
        return this;
    }
}
