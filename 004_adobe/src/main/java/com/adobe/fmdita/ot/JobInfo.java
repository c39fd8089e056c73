/*
 * Holds what is read from a DITA-OT job file: topic and image paths, the input map file, the
 * uplevels count and the directory for post-processing. Every field starts non-null, either empty
 * or zero, so a JobInfo is usable even when parsing found nothing.
 */
package com.adobe.fmdita.ot;

import java.util.ArrayList;
import java.util.List;

public class JobInfo {
    /**
     * Returned as the live list. JobInfoParseHelper adds to it through the getter rather than
     * replacing it.
     */
    private List<String> ditaFileList = new ArrayList<>();
    /**
     * Has no setter, so it is filled only by adding to the list returned from getImageList.
     */
    private List<String> imageList = new ArrayList<String>();
    private String mapFile = "";
    /**
     * Starts empty; no code shown here assigns it besides the setter.
     */
    private String otPathDiff = "";
    private String postProcessDir = "";
    /**
     * Set by JobInfoParseHelper to the number of file separators in the uplevels property.
     */
    private int upLevels = 0;

    
    public List<String> getDitaFileList() {
        return ditaFileList;
    }

    public void setDitaFileList(List<String> ditaFileList) {
        this.ditaFileList = ditaFileList;
    }

    public List<String> getImageList() {
        return imageList;
    }


    public String getMapFile() {
        return mapFile;
    }

    public void setMapFile(String mapFile) {
        this.mapFile = mapFile;
    }

    public String getOtPathDiff() {
        return otPathDiff;
    }

    public void setOtPathDiff(String otPathDiff) {
        this.otPathDiff = otPathDiff;
    }

    public String getPostProcessDir() {
        return postProcessDir;
    }

    public void setPostProcessDir(String postProcessDir) {
        this.postProcessDir = postProcessDir;
    }

    public int getUpLevels() {
        return upLevels;
    }

    public void setUpLevels(int upLevels) {
        this.upLevels = upLevels;
    }
}
