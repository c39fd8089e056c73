/*
 * One referenced file in a baseline: its path, the GUID that finds it after a move, active and
 * selected version, version names and labels, and path lists of its references and users; Gson
 * fills it from stored JSON.
 */
package com.adobe.fmdita.baselines;

import java.util.ArrayList;
import java.util.List;

public class BaselineRef {
    public String              title = "";
    public String              kind = "";
    public String              activeVersion = "";
    public String              selectedVersion = "";
    public String              path = "";
    public String              date = "";
    public List<String>        versions = new ArrayList<>();
    public String coPath = "";
    public String coPathUUID = "";
    public List<String>        refs = new ArrayList<String>();
    public List<String>        whereUsed = new ArrayList<String>();
    public List<String>		   parentMap = new ArrayList<String>();
    //Labels for versions
    public List<String>        labels = new ArrayList<>();
}
