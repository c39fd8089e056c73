/*
 * An OSGi component that turns JSON text into lists of strings or baseline DAO objects, and
 * converts string maps to and from JSON. All of this goes through one Gson instance created on
 * activation, so the methods work only after activate has run, since gson stays null until then.
 */
package com.adobe.dxml.util.common;

import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.Dao.BaselinePathVersionDao;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(
	service = JsonArrayUtil.class,
    property = {
	"service.description=DXML Baseline Json to array Utilities",
	"service.vendor=Adobe"})
public class JsonArrayUtil {
	private final Logger log = LoggerFactory.getLogger(JsonArrayUtil.class);
	private Gson gson;

	@Activate
	public void activate(){
		gson = new Gson();
	}

	public ArrayList<String> convertJsonArrayStringToArrayList(String req) throws JsonSyntaxException {
		ArrayList<String> list = new ArrayList<>();
		// Malformed JSON raises JsonSyntaxException; a null or empty input makes fromJson return
		// null, and Collections.addAll then throws NullPointerException on the null array, which
		// applies equally to the two DAO list methods below.
		String[] requestArray = gson.fromJson(req,String[].class);
		Collections.addAll(list,requestArray);
		return list;
	}

	public ArrayList<BaselinePathVersionDao > convertJsonArrayToArrayListForPathVersion(String req) throws JsonSyntaxException {
		ArrayList<BaselinePathVersionDao> list = new ArrayList<>();
		BaselinePathVersionDao[] requestArray = gson.fromJson(req,BaselinePathVersionDao[].class);
		Collections.addAll(list,requestArray);
		return list;
	}

	public ArrayList<BaselineDao> convertJsonArrayToArrayListForPath(String req) throws JsonSyntaxException {
		ArrayList<BaselineDao> list = new ArrayList<>();
		BaselineDao[] requestArray = gson.fromJson(req, BaselineDao[].class);
		Collections.addAll(list,requestArray);
		return  list;
	}

	public String convertMapToJson(Map<String, String> params){
		return gson.toJson(params);
	}

	public Map convertJsonToMap(String json){
		// The anonymous TypeToken subclass captures the generic Map<String, String> type that
		// Map.class could not express, so Gson builds string values; the raw Map return type hides
		// that element type from callers.
		Type typeOfHashMap = new TypeToken<Map<String, String>>() { }.getType();
		return gson.fromJson(json, typeOfHashMap);
	}
}
