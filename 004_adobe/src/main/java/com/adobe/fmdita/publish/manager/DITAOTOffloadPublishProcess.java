/*
 * Runs one publish job on a remote offload service and records the outcome for a caller on another
 * thread. run marks the output history node as executing, sends the argument map as a GET query
 * string, and sets success only when the reply has status 200 and a JSON body whose "success"
 * value is "true". Every step appends to a text log that getLog can read at any time. When run
 * ends, whether normally or after an Exception, it sets the shared feedbackMsg flag and notifies
 * it, so a caller waiting on that object wakes up.
 */
package com.adobe.fmdita.publish.manager;

import com.adobe.fmdita.common.NodeUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DITAOTOffloadPublishProcess implements Runnable {

  private final String outputHistoryPath;

  private final Session session;

  /**
   * Guarded by synchronizing on itself, because getLog can run on another thread while run is
   * still appending.
   */
  private final StringBuilder log;

  /**
   * Owned by the caller, which waits on it. run sets it to true and notifies it exactly once, at
   * the end.
   */
  private final AtomicBoolean feedbackMsg;

  /**
   * Stays false unless run reaches its final assignment, so any exception leaves it false.
   */
  public AtomicBoolean success;

  /**
   * Cast to int for both the connect timeout and the socket timeout, so the value must fit in an
   * int.
   */
  private final long timeoutMillis;

  /**
   * Each entry becomes one query parameter, in the map's iteration order.
   */
  private final Map<String, String> reqCmdandArgs;

  private final String offloadDitaOtServerUrl;
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  public DITAOTOffloadPublishProcess(Map<String, String> reqCmdandArgs, String offloadDitaOtServerUrl, long timeoutMillis,
      AtomicBoolean feedbackMsg, String outputHistoryPath, Session session) {
    this.success = new AtomicBoolean(false);
    this.timeoutMillis = timeoutMillis;
    this.reqCmdandArgs = reqCmdandArgs;
    this.offloadDitaOtServerUrl = offloadDitaOtServerUrl;
    this.log = new StringBuilder("");
    this.feedbackMsg = feedbackMsg;
    this.outputHistoryPath = outputHistoryPath;
    this.session = session;
  }


  public void run() {
    CloseableHttpClient client = null;
    try {
      long timeLeft = this.timeoutMillis;
      long startTime = System.currentTimeMillis();
      boolean bProcessCompleted = false;

      // The "Executing" status is written before the request, so the history node shows it while
      // the remote job runs; if the write fails, the failure is only logged.
      setMetaDataForOutputHistoryNode();
      appendLog(MessageFormat.format("DITA-OT launched at {0}ms", new Object[] { Long.valueOf(startTime) }));
      this.logger.info("DITA-OT launched at {}ms", Long.valueOf(startTime));

      // building custom timeout configration for dita ot offloading request
      RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout((int) this.timeoutMillis)
          .setSocketTimeout((int) this.timeoutMillis).build();
      // The client is closed quietly in the finally block on every path.
      client = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

      this.logger.debug("http client request time out : {} | actual value : {}", (int) this.timeoutMillis,
          this.timeoutMillis);

      // constructing query string from command line arguments map
      String queryStr = "";
      // The map {a="x y", b="1"} becomes "a=x+y&b=1", because URLEncoder encodes a space as '+'.
      Iterator<Map.Entry<String, String>> itr = this.reqCmdandArgs.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry<String, String> entry = itr.next();
        // Each key and value is encoded on its own, so '=' and '&' stay separators and the server
        // receives every argument as its own parameter.
        queryStr += URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
        // A separator goes only between entries, so there is no trailing '&'. An empty map leaves
        // the URL ending in "?".
        if (itr.hasNext()) {
          queryStr += "&";
        }
      }

      // building request url of dita ot offload service
      String requestUrl = this.offloadDitaOtServerUrl + "?" + queryStr;
      HttpGet getRequest = new HttpGet(requestUrl);
      this.logger.info("Offload request url: {}", requestUrl);

      // Blocks until a response arrives. A connect or read timeout throws, which goes to the catch
      // block and leaves success false.
      HttpResponse response = ((HttpClient) client).execute(getRequest);
      StatusLine statusLine = response.getStatusLine();

      this.logger.info("Offload request - Response Code : {}", Integer.valueOf(statusLine.getStatusCode()));

      // checking the response of offload request from DITA OT service
      // if status is 200 i.e. success then it will check other details in json callback
      // otherwise, it will return fail response
      if (statusLine.getStatusCode() == 200) {
        // Lines are joined without separators, which does not change the meaning of a JSON body.
        BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
        StringBuilder result = new StringBuilder();
        String line = "";
        while ((line = rd.readLine()) != null) {
          result.append(line);
        }
        String ditaotprocessingResponse = result.toString();
        this.logger.info("dita ot offload execution response {}", ditaotprocessingResponse);

        // Throws if the body is not a JSON object; getString also throws if "success" is missing.
        JSONObject jsonResponseObject = new JSONObject(ditaotprocessingResponse);
        if (jsonResponseObject != null) {
          // The comparison ignores case, so "TRUE" also counts as success.
          if ("true".equalsIgnoreCase(jsonResponseObject.getString("success"))) {
            bProcessCompleted = true;
          } else {
            bProcessCompleted = false;
            // The service's "message" text goes into the log; a reply without that key throws
            // instead.
            appendLog(jsonResponseObject.getString("message"));
          }
        }
      } else {
        // bProcessCompleted stays false here, so the failure branch below also runs.
        appendLog(MessageFormat.format(
            "Offload Service returned unexpected response. Response Status code : {0}",
            new Object[] { Integer.valueOf(statusLine.getStatusCode()) }));
      }

      // Any outcome that is not completed, including a failure reply or an unexpected status, adds
      // this timeout message to the log.
      if (!bProcessCompleted) {
        appendLog(MessageFormat.format(
            "DITA-OT timeout. Process did not complete in given time {0}ms",
            new Object[] { Long.valueOf(this.timeoutMillis) }));
      } else {
        // The elapsed time is measured from startTime, so it includes the metadata write.
        appendLog(MessageFormat.format("DITA-OT process completed in {0}ms",
            new Object[] { Long.valueOf(System.currentTimeMillis() - startTime) }));
      }

      boolean bSucc = bProcessCompleted;
      this.success.set(bSucc);
    } catch (Exception e) {
      // The stack trace goes into the log, and success keeps its earlier value of false.
      appendLog(e);
      this.logger.error("Exception : ", e);
    } finally {
      HttpClientUtils.closeQuietly(client);
    }

    // The flag is set before notify while the monitor is held, so a waiter that checks the flag in
    // a loop cannot miss the signal.
    synchronized (this.feedbackMsg) {
      this.feedbackMsg.set(true);
      this.feedbackMsg.notify();
    }
  }

  /**
   * Writes the start time as "executionTime" through NodeUtils, sets "outputStatus", and saves the
   * session. A RepositoryException is logged and swallowed, so publishing continues.
   */
  private void setMetaDataForOutputHistoryNode() {
    try {
      NodeUtils.setCurrentTimer(this.outputHistoryPath, this.session, "executionTime",
          System.currentTimeMillis());
      this.session.getNode(this.outputHistoryPath).setProperty("outputStatus", "Executing");
      this.session.save();
    } catch (RepositoryException e) {
      appendLog("Unable to set metadata on output history node on ditamap.");
      this.logger.error("Unable to set metadata on output history node on ditamap.");
    }
  }

  /**
   * Renders the full stack trace into the log through a StringWriter.
   */
  private void appendLog(Throwable th) {
    synchronized (this.log) {
      Writer writer = new StringWriter();
      PrintWriter printWriter = new PrintWriter(writer);
      th.printStackTrace(printWriter);
      this.log.append(writer.toString());
      this.log.append(System.lineSeparator());
    }
  }

  private void appendLog(String logMessage) {
    synchronized (this.log) {
      this.log.append(logMessage);
      this.log.append(System.lineSeparator());
    }
  }

  /**
   * Returns a snapshot taken under the same lock the writers use.
   */
  public String getLog() {
    String sLog;
    synchronized (this.log) {
      sLog = this.log.toString();
    }
    return sLog;
  }
}
