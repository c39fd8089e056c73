/*
 * One version's name, its labels (which start as an empty list), its date and its docstate.
 */
package com.adobe.fmdita.reports.pojo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VersionMeta {
    public String name;
    public List<String> labels=new ArrayList();
    public Date vdt;
    public String docstate;
}
