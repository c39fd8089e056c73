package com.adobe.fmdita.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsontoCSV {
    private static final Logger log = LoggerFactory.getLogger(JsontoCSV.class);
    public static String COLUMNSEPERATOR = ",";

	/**
	 * Headers come only from the first object's names; later objects are read against that list,
	 * so keys they have that it lacks are dropped.
	 */
	public static String ConverttoCSV(JSONArray jsonarray) {
		StringBuilder result = new StringBuilder();
		JSONArray names = null;
		for (int i = 0; i < jsonarray.length(); i++) {
			try {
				JSONObject jsonObject = jsonarray.getJSONObject(i);
				if(i==0){
					//Get headers (which is a array)
					names = jsonObject.names();
					AddColumn(names, result);
				}
				// A field missing from an object is written as an empty cell so the columns stay
				// aligned.
				JSONArray values = new JSONArray();
				for (int k = 0; k < names.length(); k++) {
					Object value = jsonObject.opt(names.getString(k));
					values.put(value == null ? "" : value);
				}
				AddColumn(values, result);

			} catch (JSONException e) {
				log.warn("Exception : {}", e.getMessage());
			}
		}
		return result.toString();
	}

	/**
	 * Every value is followed by a separator, so each line ends with a trailing comma before the
	 * newline.
	 */
	private static void AddColumn(JSONArray jsonarray, StringBuilder result){
		String nextEntry = " ";
		for (int j = 0; j < jsonarray.length(); j++)
		{
			try {
				jsonarray.join(",");
				Class<? extends Object> oClass = jsonarray.get(j).getClass();
				if(oClass.equals(JSONArray.class))
				{
					JSONArray arr = jsonarray.getJSONArray(j);
					//replace the "," with ";" for csv
					nextEntry = arr.join(" ");
					nextEntry = nextEntry.replace(",", ";");

				}else if(oClass.equals(Integer.class))
				{					
					nextEntry = Integer.toString(jsonarray.getInt(j), 10);
				}
				else{
					// Other values are written as text (null as empty), quoted when needed for csv.
					nextEntry = quoteCsv(jsonarray.optString(j));
				}
				result.append(nextEntry);
				result.append(COLUMNSEPERATOR);
			} catch (JSONException e) {
				log.warn("Exception : {}", e.getMessage());
			}
		}
		result.append(System.lineSeparator());
	}

	private static String quoteCsv(String value) {
		if (value.contains(COLUMNSEPERATOR) || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
			return "\"" + value.replace("\"", "\"\"") + "\"";
		}
		return value;
	}

}
