package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.service.FMPSApi;
import com.adobe.fmdita.service.FMPSApiFactory;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes full FMPS publish process (start, monitor message, JSON results and
 * handle errors)
 */
public class FmpsPublishProcess implements Runnable {
	FMPSApi fmpsAPI;
	private String taskname;
	/**
	 * Shared flag, set to true once the task has failed or finished. run() also notifies threads
	 * waiting on its monitor.
	 */
	private final AtomicBoolean feedbackMsg;
	/**
	 * Starts at 0. It holds the value returned by runtask, or -1 after an exception.
	 */
	private int fmpsfaliure;
	private final StringBuilder logBuilder;
	private Job job;
	protected final Logger log = LoggerFactory.getLogger(FmpsPublishProcess.class);

	/**
	 * The constructor never throws. Creation errors are recorded through setFailure and the log
	 * buffer, so faliure() should be checked before run() is used. job is assigned only if
	 * createFMPSTask does not throw.
	 */
	public FmpsPublishProcess(FMPSTaskData taskData, AtomicBoolean feedback, Job job) {
		logBuilder = new StringBuilder("");
		this.feedbackMsg = feedback;
		try {
			createApi();
			taskname = fmpsAPI.createFMPSTask(taskData);
			if (StringUtils.isBlank(taskname)) {
				log.warn("Error: FMPS task creation failed. Empty task name for input {}", taskData.getSourceFile());
				setFailure();
			}
			this.job = job;
		} catch (Exception e) {
			appendLog(e);
			setFailure();
		}
	}

	void createApi() {
		FMPSApiFactory factory = OSGIServiceUtil.getService(FmpsPublishProcess.class, FMPSApiFactory.class);
		fmpsAPI = factory.createFmpsApi();
	}

	void setFailure() {
		feedbackMsg.set(true);
		fmpsfaliure = -1;
	}

	private void appendLog(Throwable th) {

		// The lock guards the StringBuilder, because the run thread and the caller's thread can
		// both append to it.
		synchronized (logBuilder) {
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			th.printStackTrace(printWriter);
			logBuilder.append(writer.toString());
		}

	}

	private void appendLog(String s) {

		synchronized (logBuilder) {
			logBuilder.append(s);
		}

	}

	/**
	 * returns the number of failures there were if any failures return status(-1
	 * indicating exception during conversion)
	 * 
	 * @return failure num
	 */
	public int faliure() {
		return fmpsfaliure;
	}

	/**
	 * collects logs from the fmps server and also any exception received locally
	 * 
	 * @return the logs
	 */

	public String getlogs() {
		String fmpslogs = "";
		try {
			fmpslogs = fmpsAPI.getfmpsError(taskname);

		} catch (IOException | TimeoutException e) {
			appendLog(e);
		}
		// Server logs are appended after any local exceptions, and every call appends them again,
		// so repeated calls grow the returned text.
		appendLog(fmpslogs);
		return logBuilder.toString();
	}

	/**
	 * performs cleanup at the server after the task is complete
	 */
	public void deletetask() {
		try {
			fmpsAPI.deleteTask(taskname);
			appendLog("Successfully deleted FMPS Task " + taskname);

		} catch (Exception e) {
			appendLog("Failed to Delete FMPS Task " + taskname);
			appendLog(e);
		}

	}

	/**
	 * entry point for thread
	 */
	@Override
	public void run() {
		try {
			// The value from runtask becomes the failure count returned by faliure().
			fmpsfaliure = fmpsAPI.runtask(taskname, job);

		} catch (IOException | TimeoutException | JSONException e) {
			appendLog(e);
			fmpsfaliure = -1;

		} finally {
			// This runs in finally, under the monitor, so waiters wake even after an exception.
			// The flag is set before notifyAll so a woken thread sees true.
			synchronized (feedbackMsg) {
				feedbackMsg.set(true);
				feedbackMsg.notifyAll();

			}
		}

	}
}
