/*
 * Assembles the JSON task request for a publishing task. getTaskObject wraps a single job inside
 * FMServerTask.Jobs and names the task with a timestamp; the job holds an Input with connector
 * credentials and an Outputs array. The format-specific parts come from the abstract put methods,
 * which are reached through getOutputOptions, getOutputConfig and putOutputConfig. PDF outputs are
 * sent to putPdfConfig and every other type to putOtherOutConfig. The only shared state is the
 * FMPSDetails given at construction, which supplies the server URL and admin account for each
 * connector block.
 */
package com.adobe.fmdita.fmps;

import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.fmps.Constants.TASK;
import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.service.FMPSApi;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFMPSApi implements FMPSApi {

	protected static final Logger log = LoggerFactory.getLogger(AbstractFMPSApi.class);
	
	public static final String YES = "YES";
	public static final String NO = "NO";
	
	protected FMPSDetails details;
	

	protected AbstractFMPSApi(FMPSDetails details) {
		this.details = details;
	}
	
	/**
	 * The result has the shape {Name, FMServerTask:{Jobs:[{Input:{Connector, UpdateBook, ...},
	 * Outputs:[...], PrePublish, PostPublish}]}}, with exactly one job.
	 */
	protected JSONObject getTaskObject (FMPSTaskData taskData) throws JSONException {
		
		JSONObject input = new JSONObject().put("Connector", getConnectorInfo());
		JSONObject job = new JSONObject().put(TASK.INPUT, input).put("Outputs", getOutputOptions(taskData));
		
		// Input is already stored in job, but org.json keeps the reference, so fields the subclass
		// adds here still appear in the job.
		putInputFileName(taskData, input);
		
		// Must run after input is created, since it writes UpdateBook into input and the pre/post
		// publish hooks into job.
		updateJob(job, input);
		
		JSONArray jobs = new JSONArray().put(job);

		JSONObject fmpsTask = new JSONObject();
		
		fmpsTask.put(Constants.NAME_KEY, createTaskName())
						.put("FMServerTask", 
							new JSONObject().put("Jobs", jobs)
							);
		
		return fmpsTask;
	}
	
	
	void updateJob(JSONObject job, JSONObject input) throws JSONException {
		// Each book update step is sent as NO, so the server publishes the book without refreshing
		// links, insets, numbering, cross-references, master pages or generated components.
		input.put("UpdateBook", new JSONObject().put("UpdateOLELinks", NO)
				.put("UpdateTextInsets", NO)
				.put("UpdateNumbering", NO)
				.put("UpdateXrefs", NO)
				.put("ApplyMasterPages", NO)
				.put("UpdateGeneratableComponents", NO)
				);

		// An empty ScriptFile and id in both hooks mean no script is attached before or after
		// publishing.
		job.put("PrePublish", 
			new JSONObject().put("ExtendScript", new JSONObject().put("ScriptFile", ""))
			.put("prePublishid", "")
			);


		job.put("PostPublish", 
			new JSONObject().put("SystemCommand", new JSONObject().put("ScriptFile", ""))
			.put("postPublishid", "")
			);
		
	}
	
	
	/**
	 * Name is AEM_Task_fmpstmp_ followed by the current time; the SS pattern pads milliseconds to
	 * at least two digits (5 ms gives 05, 123 ms gives 123), so two tasks made in the same
	 * millisecond get the same name.
	 */
	String createTaskName () {
		return new StringBuilder("AEM_Task")
						.append("_")
						.append("fmpstmp")
						.append("_")
						.append(new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SS").format(new Date())).toString();
	}
	
	JSONObject getConnectorInfo () throws JSONException {
		
		String server = PathUtils.appendPath(details.getAemServerUrl(),Constants.AEM_DEFAULT_API_ENDPOINT);
		
		// Called once for the input and once for each output, so every Connector is a separate
		// object carrying the same admin user name and password.
		return new JSONObject().put(TASK.CONNECTOR_TYPE, Constants.PRODUCT_NAME)
				.put(Constants.SERVER_KEY, server)
				.put(TASK.USER_FIELD1, TASK.DEFAULT_WORKSPACE)
				.put(TASK.USER_NAME, details.getAemAdmin())
				.put(TASK.PASSWORD, details.getAemAdminPwd())
				;
		
	}
	
	JSONArray getOutputOptions (FMPSTaskData taskData) throws JSONException {
		
		JSONObject output = new JSONObject().put(TASK.OUTPUT_FILE, taskData.getOutputFile())
								.put("OutputFormat", taskData.getOutputformat())
								.put("Connector", getConnectorInfo())
								.put(TASK.CONFIGURATION, getOutputConfig(taskData))
								;
		
		// Only PDF outputs get an output file name from the subclass; all types get the baseline
		// entry below.
		if (OutputType.PDF.equals(taskData.getOutputType())) {
			output = putOutputFileName (taskData, output);
		} 
	
		
		output = putOutputBaseLiName(taskData, output);
		
		return new JSONArray().put(output);
	}
	
	
	JSONObject getOutputConfig(FMPSTaskData taskData) throws JSONException {
		
		JSONObject configuration = new JSONObject(); 
		putPresetName (taskData, configuration);
		
		// Both choices are non-blank, so PresetType is always written: PDF for PDF outputs, ROBO
		// for every other type.
		putPropIfNotEmpty(configuration, "PresetType",(taskData.getOutputType() == OutputType.PDF) ? 
				Constants.TASK.PDF : "ROBO");
		
		putOutputConfig(taskData, configuration);
		return configuration;
	}
	
	
	JSONObject putOutputConfig(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
		
		if (OutputType.PDF.equals(taskData.getOutputType())) {
			return putPdfConfig (taskData, configuration);
		} else {
			
			return putOtherOutConfig(taskData, configuration);
			
		} 
	}
	

	/**
	 * Each hook gets the object to fill and returns it. The callers here ignore the returned value
	 * of putInputFileName and putPresetName, so those hooks must change the given object in place.
	 */
	protected abstract JSONObject putInputFileName(FMPSTaskData taskData, JSONObject dataObject) throws JSONException;
	
	protected abstract JSONObject putPresetName(FMPSTaskData taskData, JSONObject dataObject) throws JSONException;
	
	protected abstract JSONObject putOutputFileName (FMPSTaskData taskData, JSONObject dataObject) throws JSONException;
	
	protected abstract JSONObject putPdfConfig (FMPSTaskData taskData, JSONObject dataObject) throws JSONException;
	
	protected abstract JSONObject putOtherOutConfig (FMPSTaskData taskData, JSONObject dataObject) throws JSONException;

	protected abstract JSONObject putOutputBaseLiName (FMPSTaskData taskData, JSONObject dataObject) throws JSONException;
	
	/**
	 * Blank means null, empty or whitespace only; in those cases the key is left out rather than
	 * sent with an empty value.
	 */
	protected JSONObject putPropIfNotEmpty (JSONObject dataObject, String key, String value) throws JSONException {
		 if (StringUtils.isNotBlank(value)) {
			 dataObject.put(key, value);
		 }
		 return dataObject;
	}
	
}
