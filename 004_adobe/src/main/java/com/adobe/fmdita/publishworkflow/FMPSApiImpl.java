/*
 * Talks to an FMPS server over HTTP with JSON bodies: it creates publishing tasks from
 * FMPSTaskData, runs them and polls their status until they complete, time out or are cancelled,
 * and also fetches task logs, lists presets and deletes or kills tasks. Apart from createFMPSTask,
 * which posts through HttpUtil, every request goes through getAuthenticatedResponse. That method
 * signs in with the domain, user name and password from FMPSDetails and returns the whole response
 * body as one string. The put* overrides fill the task JSON with the input file, preset and
 * per-output settings for the base class. Several methods return an empty or failing value when no
 * base URL is set, which checkFMPSconfig reports by returning true.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.HttpUtil;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.fmps.AbstractFMPSApi;
import com.adobe.fmdita.fmps.FMPSDetails;
import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.service.Job;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FMPSApiImpl extends AbstractFMPSApi {

	/**
	 * Created from the runtime class, so instances of a subclass log under the subclass name.
	 */
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	private static final String NAME_KEY = "Name";

	public FMPSApiImpl(FMPSDetails fmps) {
		super(fmps);
		this.details = fmps;
	}

	/**
	 * POSTs the task JSON to the tasks path under the base URL and returns the Name read from the
	 * JSON that was sent, not from any server reply. A JSONException is logged and yields null.
	 */
	@Override
	public String createFMPSTask(FMPSTaskData data) throws IOException {

		String taskname = null;
		try {
			log.info("Creating FMPS task for {}", data.getSourceFile());

			String taskUrl = PathUtils.appendPath(details.getBaseurl(), "tasks");
			checkFMPSconfig(details.getBaseurl());

			final JSONObject taskdata = getTaskObject(data);

			log.debug("Task data to be sent for task creation: {}", taskdata);

			HttpUtil obj = new HttpUtil();
			obj.post(taskUrl, taskdata, new HashMap<>());

			taskname = taskdata.getString(NAME_KEY);
		} catch (JSONException je) {
			log.warn("Error: Error in creating FMPS task ", je);
			log.debug("Error creating FMPS task ", je);
		}

		return taskname;
	}

	/**
	 * Both paths go through putPropIfNotEmpty, and the FM_PDFConfiguration object is attached to
	 * the task in every case.
	 */
	@Override
	protected JSONObject putPdfConfig(FMPSTaskData data, JSONObject taskdata) throws JSONException {
		JSONObject fmpsPdfConfig = new JSONObject();

		putPropIfNotEmpty(fmpsPdfConfig, "DitaValFile", data.getDitaValPath());
		putPropIfNotEmpty(fmpsPdfConfig, "SettingsFile", data.getRoboSettingsFile());

		taskdata.put("FM_PDFConfiguration", fmpsPdfConfig);

		return taskdata;
	}

	@Override
	protected JSONObject putInputFileName(FMPSTaskData data, JSONObject taskdata) throws JSONException {

		taskdata.put("InputFile", data.getSourceFile());

		return taskdata;
	}

	@Override
	protected JSONObject putOutputFileName(FMPSTaskData data, JSONObject taskdata) throws JSONException {

		return taskdata;
	}

	@Override
	protected JSONObject putPresetName(FMPSTaskData data, JSONObject taskdata) throws JSONException {
		// A blank preset falls back to Custom, so PresetName is always given a value to put.
		String fmpsPreset = StringUtils.isBlank(data.getFmpsPreset()) ? "Custom" : data.getFmpsPreset();
		putPropIfNotEmpty(taskdata, "PresetName", fmpsPreset);

		return taskdata;
	}

	@Override
	protected JSONObject putOutputBaseLiName(FMPSTaskData data, JSONObject taskdata) throws JSONException {

		return taskdata;
	}

	@Override
	protected JSONObject putOtherOutConfig(FMPSTaskData data, JSONObject taskdata) throws JSONException {
		JSONObject fmpsOtherConfig = new JSONObject();

		// Only EPUB and HTML5 receive the DITAVAL file, while the settings file is offered for
		// every output type under RH_CONFIGURATION.
		if (data.getOutputType() == OutputType.EPUB || data.getOutputType() == OutputType.HTML5) {
			putPropIfNotEmpty(fmpsOtherConfig, "DitaValFile", data.getDitaValPath());
		}
		putPropIfNotEmpty(fmpsOtherConfig, "SettingsFile", data.getRoboSettingsFile());

		taskdata.put("RH_CONFIGURATION", fmpsOtherConfig);

		return taskdata;
	}

	/**
	 * Lists the task's logs, takes the Name of the first entry and fetches that log from
	 * tasks/<task>/logs/<name>. Any failure after the first request, including an empty log list,
	 * becomes a message starting with Unable to get fmps log followed by the stack trace. An
	 * IOException from the first request propagates, and an unconfigured FMPS yields an empty
	 * string.
	 */
	@Override
	public String getfmpsError(String tasknama) throws IOException {
		String fmpslog = "";

		log.info("Fetching FMPS logs for task {}", tasknama);

		if (checkFMPSconfig(details.getBaseurl())) {
			return fmpslog;
		}
		String urlStr = PathUtils.appendUnixSlash(details.getBaseurl()) + "tasks/" + tasknama + "/logs";

		String responseText = getAuthenticatedResponseGet(urlStr);

		try {
			JSONArray jsonarray = new JSONArray(responseText);
			JSONObject jsonobject = jsonarray.getJSONObject(0);
			String logname = jsonobject.getString(NAME_KEY);
			urlStr += "/" + logname;

			fmpslog = getAuthenticatedResponseGet(urlStr);

		} catch (Exception ex) {

			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);

			final StringBuffer logBuffer = new StringBuffer("Unable to get fmps log");
			logBuffer.append(System.lineSeparator());
			logBuffer.append(writer.toString());
			fmpslog = logBuffer.toString();

			log.warn("Error: {}",fmpslog, ex);
		}

		log.info("Fetched FMPS logs for task {}", tasknama);

		return fmpslog;
	}

	/**
	 * Builds an object keyed by PDF, HTML5 and EPUB. Each key holds the shared presets followed by
	 * the non-shared ones, with the preset Name used as both name and _id.
	 */
	public JSONObject getPresets() {

		// Positions pair up with aemTypes, so ROBO presets are fetched twice, once for HTML5 and
		// once for EPUB.
		final String[] fmpsTypes = { "PDF", "ROBO", "ROBO" };
		final String[] aemTypes = { "PDF", "HTML5", "EPUB" };

		JSONObject presetObj = new JSONObject();

		if (checkFMPSconfig(details.getBaseurl())) {
			return presetObj;
		}

		try {

			for (int j = 0; j < fmpsTypes.length; j++) {
				final String type = fmpsTypes[j];
				final String urlStr = PathUtils.appendUnixSlash(details.getBaseurl()) + type + "/presets?shared=";
				final JSONArray presetArray = new JSONArray();

				String name = "";

				try {
					String responseText = getAuthenticatedResponseGet(urlStr + "TRUE");
					JSONArray jsonarray = new JSONArray(responseText);

					for (int i = 0; i < jsonarray.length(); i++) {

						JSONObject jsonobject = jsonarray.getJSONObject(i);
						name = jsonobject.get(NAME_KEY).toString();
						presetArray.put(new JSONObject().put("name", name).put("_id", name));
					}

					responseText = getAuthenticatedResponseGet(urlStr + "FALSE");
					jsonarray = new JSONArray(responseText);

					for (int i = 0; i < jsonarray.length(); i++) {

						JSONObject jsonobject = jsonarray.getJSONObject(i);
						name = jsonobject.get(NAME_KEY).toString();
						presetArray.put(new JSONObject().put("name", name).put("_id", name));
					}
					presetObj.put(aemTypes[j], presetArray);

				} catch (Exception ex) {
					// A failure for one type only drops that type's key; the remaining types are
					// still fetched.
					log.warn("Error parsing response in getPresets ", ex);

				}
			}
		} catch (Exception e) {
			log.warn("Error: Failed to getPresets", e);

		}

		return presetObj;
	}

	private String getAuthenticatedResponse(final String urlStr, String requestType, final JSONObject postData)
			throws IOException {
		final StringBuilder response = new StringBuilder();

		URL urlRequest = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) urlRequest.openConnection();
		conn.setAuthenticator(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(details.getDomain() + "\\" + details.getUserName(),
						details.getPassword().toCharArray());
			}
		});
		conn.setRequestMethod(requestType);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("charset", "utf-8");
		conn.setRequestProperty("Content-Length", Integer.toString(0));

		if (requestType.equalsIgnoreCase("POST")) {
			String data = postData.toString();

			byte[] postDataBytes = data.toString().getBytes("UTF-8");

			conn.setDoOutput(true);
			conn.getOutputStream().write(postDataBytes);
		} else if (requestType.equalsIgnoreCase("GET")) {
			conn.setDoInput(true);
		}
		try (InputStream stream = conn.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(stream, "UTF-8"));) {
			String line = "";
			while ((line = in.readLine()) != null) {
				response.append(line);
			}
		}
		return response.toString();
	}

	private String getAuthenticatedResponsePost(final String urlStr, final JSONObject postData) throws IOException {

		return getAuthenticatedResponse(urlStr, "POST", postData);

	}

	private String getAuthenticatedResponseGet(final String urlStr) throws IOException {

		return getAuthenticatedResponse(urlStr, "GET", null);

	}

	/**
	 * Returns false without any request when FMPS is not configured, otherwise true once the
	 * DELETE completes. A failed request throws rather than returning false.
	 */
	@Override
	public boolean deleteTask(String taskname) throws IOException {

		if (checkFMPSconfig(details.getBaseurl())) {
			return false;
		}

		String urlStr = PathUtils.appendUnixSlash(details.getBaseurl()) + "tasks/" + taskname;

		getAuthenticatedResponse(urlStr, "DELETE", null);
		return true;
	}

	/**
	 * Starts the task by POSTing to run/tasks/<name> and waits four seconds before run reads the
	 * first status.
	 */
	@Override
	public int runtask(String taskname, Job job) throws IOException, JSONException, TimeoutException {

		String urlStr = PathUtils.appendUnixSlash(details.getBaseurl()) + "run/tasks/" + taskname;

		getAuthenticatedResponsePost(urlStr, new JSONObject());
		try {
			Thread.sleep(4000);
		} catch (InterruptedException e) {
			log.warn("Exception : {}", e.getMessage());
		}
		return run(taskname, job);
	}

	/**
	 * Asks the server to kill the task; run calls it when polling stops before completion and
	 * before the timeout.
	 */
	public void cancelTask(String taskName) throws IOException {
		String urlStr = PathUtils.appendUnixSlash(details.getBaseurl()) + "kill/tasks/" + taskName;
		getAuthenticatedResponsePost(urlStr, new JSONObject());
	}

	/**
	 * Reads the task's status list, takes the first status Name and polls that status every four
	 * seconds. It returns 0 when the task completed and its first output is not FAILURE, and -1 on
	 * failure, when unconfigured or after cancelling. It throws TimeoutException once the
	 * configured seconds have passed.
	 */
	private int run(String tasknma, Job job) throws IOException, JSONException, TimeoutException {
		log.info("Fetching status of the FMPS task for task = {}",tasknma);

		long startTime = System.currentTimeMillis();
		// The timeout is configured in seconds. For example, 600 gives 600000 ms; after 601000 ms
		// have elapsed, timeLeft is -1000 and the loop ends.
		long timeoutMillis = TimeUnit.SECONDS.toMillis(details.getTimeout());
		long timeLeft = timeoutMillis;

		if (checkFMPSconfig(details.getBaseurl())) {
			return -1;
		}

		String urlStr = PathUtils.appendUnixSlash(details.getBaseurl()) + "tasks/" + tasknma + "/statuses";
		String responseText = getAuthenticatedResponseGet(urlStr);

		JSONArray jsonarray = new JSONArray(responseText);
		JSONObject jsonobject = jsonarray.getJSONObject(0);

		String name = jsonobject.getString(NAME_KEY);

		urlStr = PathUtils.appendUnixSlash(details.getBaseurl()) + "tasks/" + tasknma + "/statuses/" + name;
		responseText = getAuthenticatedResponseGet(urlStr);

		jsonobject = new JSONObject(responseText);
		// With a null job the poll loop below never runs, so this first status decides the
		// outcome, and an unfinished task is then cancelled.
		String status = jsonobject.getString("TaskRunningStatus");

		// poll while the task is not completed, the timeout hasn't passed and the job isn't cancelled
		while (!status.equals("COMPLETED") && timeLeft > 0 && (job != null && !job.isCancellationRequested())) {
			try {
				Thread.sleep(4000);
				log.debug("Trying to fetch FMPS task status for taskName {}...", tasknma);
				responseText = getAuthenticatedResponseGet(urlStr);

				jsonobject = new JSONObject(responseText);
				status = jsonobject.getString("TaskRunningStatus");

				// determine how much time passed
				long timeElapsed = System.currentTimeMillis() - startTime;
				timeLeft = timeoutMillis - timeElapsed;
			} catch (InterruptedException e) {
				// An interrupted sleep is logged and polling goes on; timeLeft is not recomputed
				// on that pass.
				log.warn("Exception : {}", e.getMessage());
			}
		}
		log.info("Fetched FMPS task status for taskName {} = {}", tasknma, status);
		log.debug("Task status details {}", responseText);

		if (status.equals("COMPLETED")) {

			// Only the first job's first output status decides the result, and any value other
			// than FAILURE counts as success.
			JSONArray jobarray = jsonobject.getJSONArray("JobStatuses");
			JSONArray outputstatuses = jobarray.getJSONObject(0).getJSONArray("OutputStatuses");
			String outputresult = outputstatuses.getJSONObject(0).getString("OutputResult");

			if (outputresult.equals("FAILURE")) {
				return -1;
			} else {
				return 0;
			}
		}
		// fail when timed out, otherwise cancel the FMPS task
		else if (timeLeft <= 0) {
			throw new TimeoutException(
					"Timed out waiting for FMPS task to complete. Current timeout value = " + details.getTimeout()
							+ " sec.");
		}else {
			// Reached when polling stopped for a cancellation request or a null job while time
			// remained; the server task is killed and -1 is returned.
			cancelTask(tasknma);
		}
		return -1;
	}

	/**
	 * Returns true when FMPS is not configured, meaning the base URL is blank, so callers stop on
	 * true.
	 */
	private boolean checkFMPSconfig(String url) {
		if (StringUtils.isBlank(url)) {
			log.warn("FMPS is not configured.");
			return true;
		}
		return false;
	}

}
