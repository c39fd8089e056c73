/*
 * An item's name, path and docstate, with its versions held in a list that starts empty.
 */
package com.adobe.fmdita.reports.pojo;

import java.util.ArrayList;
import java.util.List;

public class VersionRow {
    public String name;
    public String path;
    public List<VersionMeta> versions=new ArrayList<VersionMeta>();
    public String docstate;
}
