/*
 * Carries a Replace All request as plain strings. The setters for path, find text, replacement
 * text and version comment URL-decode their input as UTF-8, so "a%20b+c" is stored as "a b c".
 * Flag fields and ignoreFiles are stored as given.
 * ReplaceAllDao.convertReplaceAllDtoToReplaceAllDao later turns the flags into Booleans by
 * comparing each with "true".
 */
package com.adobe.fmdita.xmleditor.dto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplaceAllDto {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private String path="";
    private String findtext="";
    private String replacetext="";
    /**
     * Flags default to the string "true", so a request that never sets them converts to true
     * Booleans.
     */
    private String exact="true";
    private String type="";
    private String createVersion="true";
    private String ignoreCase="true";
    private String checkoutFile="true";
    private String versionComment="";
    private String ignoreFiles="";
    private String direct="true";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        try{
            // URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters. A malformed
            // escape such as a trailing '%' throws IllegalArgumentException, which this catch does
            // not handle.
            this.path = URLDecoder.decode(path, "UTF-8");
        }catch(UnsupportedEncodingException e)
        {
            log.debug("failed to decode the path {} using non decoded value", path);
            this.path = path;
        }

    }

    public String getFindtext() {
        return findtext;
    }

    public void setFindtext(String findtext) {
        try{
            this.findtext = URLDecoder.decode(findtext, "UTF-8");
        }catch(UnsupportedEncodingException e)
        {
            log.debug("failed to decode the findtext {} using non decoded value", findtext);
            this.findtext = findtext;
        }

    }

    public String getReplacetext() {
        return replacetext;
    }

    public void setReplacetext(String replacetext) {
        try{
            this.replacetext = URLDecoder.decode(replacetext, "UTF-8");
        }catch(UnsupportedEncodingException e)
        {
            log.debug("failed to decode the replacetext {} using non decoded value", replacetext);
            this.replacetext = replacetext;
        }

    }

    public String getExact() {
        return exact;
    }

    public void setExact(String exact) {
        this.exact = exact;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreateVersion() {
        return createVersion;
    }

    public void setCreateVersion(String createVersion) {
        this.createVersion = createVersion;
    }

    public String getIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(String ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public String getCheckoutFile() {
        return checkoutFile;
    }

    public void setCheckoutFile(String checkoutFile) {
        this.checkoutFile = checkoutFile;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        try{
            this.versionComment = URLDecoder.decode(versionComment, "UTF-8");
        }catch(UnsupportedEncodingException e)
        {
            log.debug("failed to decode the versionComment {} using non decoded value", versionComment);
            this.versionComment = versionComment;
        }

    }

    public String getIgnoreFiles() {
        return ignoreFiles;
    }

    /**
     * Stored as sent, without URL decoding.
     */
    public void setIgnoreFiles(String ignoreFiles) {
        this.ignoreFiles = ignoreFiles;
    }

    public String getDirect() {
        return direct;
    }

    public void setDirect(String direct) {
        this.direct = direct;
    }
}
