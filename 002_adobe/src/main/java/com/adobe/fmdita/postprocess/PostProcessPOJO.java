/*
 * Carries the results of one document pass as public mutable fields with no methods, so filling
 * code writes to them directly. Collections start empty rather than null, and isDynamicTitle
 * starts false. The String fields and documentType stay null until assigned.
 */
package com.adobe.fmdita.postprocess;

import com.adobe.fmdita.ditacore.DocumentType;
import com.adobe.fmdita.ditacore.Reference;
import com.adobe.fmdita.postprocess.titleupdater.TopicIdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** What one SAX pass over a DITA document (PostProcessContentHandler) collects. */
public class PostProcessPOJO {
	public String docPath;
	public String encoding;
	public String title;
	public String _class;
	public DocumentType documentType;
	public boolean isDynamicTitle = false;
	public JSONObject cattr = new JSONObject();
	public JSONArray topicRefs = new JSONArray();
	public JSONArray images = new JSONArray();
	public JSONArray objects = new JSONArray();
	public JSONArray xrefs = new JSONArray();
	public JSONArray crefs = new JSONArray();
	public JSONArray outrefs = new JSONArray();
	public List<String> ids = new ArrayList<>();
	public Map<String, TopicIdInfo> idInfoMap = new HashMap<>();
	public List<Reference> allrefs = new ArrayList<>();
}
