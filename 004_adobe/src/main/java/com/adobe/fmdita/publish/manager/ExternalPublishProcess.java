/*
 * Runs a publish command as a local process and waits for it to exit, to time out, or to be
 * cancelled by the current job. Two daemon threads drain standard output and standard error while
 * the process runs. Their text is added to the log only when the process exits on its own. success
 * becomes true only for exit code 0. At the end, run sets the caller's feedbackMsg flag and
 * notifies it.
 */
package com.adobe.fmdita.publish.manager;

import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.Pair;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.guides.core.exception.GuidesException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;

public class ExternalPublishProcess implements Runnable {

  private final String outputHistoryPath;
  private final Session session;
  /**
   * A StringBuffer, but appendLog still locks on it so that each message and its line separator
   * are appended together, even when the reader threads also append.
   */
  private final StringBuffer log;
  private final AtomicBoolean feedbackMsg;
  public AtomicBoolean success = new AtomicBoolean(false);
  /**
   * Taken from OutputJobManager at construction. It stays null when the service or a current job
   * is missing, and then only the timeout ends the wait.
   */
  private Job job;
  private final ProcessBuilder processBuilder;
  private final long timeoutMillis;

  public ExternalPublishProcess(ProcessBuilder processBuilder, long timeoutMillis,
      AtomicBoolean feedbackMsg, String outputHistoryPath, Session session) {
    this.processBuilder = processBuilder;
    this.timeoutMillis = timeoutMillis;
    this.log = new StringBuffer("");
    this.feedbackMsg = feedbackMsg;
    this.outputHistoryPath = outputHistoryPath;
    this.session = session;
    this.job = null;
    OutputJobManager mgr = (OutputJobManager) OSGIServiceUtil.getService(ExternalPublishProcess.class,
        OutputJobManager.class);
    if (mgr != null) {
      this.job = mgr.getCurrentJob();
    }
  }

  public void run() {
    try {
      long timeLeft = this.timeoutMillis;
      long startTime = System.currentTimeMillis();
      setMetaDataForOutputNode();
      appendLog(MessageFormat.format("Publish process launched at {0}ms", new Object[] {startTime}));
      Process proc = this.processBuilder.start();
      StringBuffer outText = new StringBuffer();
      StringBuffer errText = new StringBuffer();
      Thread outReader = startReader(proc.getInputStream(), outText);
      Thread errReader = startReader(proc.getErrorStream(), errText);
      int exitVal = -1;
      boolean bProcessCompleted = false;
      // Each pass sleeps for up to 100ms while the process runs, then recomputes timeLeft from the
      // clock. For example, with a 1000ms timeout and 1050ms elapsed, timeLeft is -50 and the loop
      // ends. Because the condition is tested after each pass, the process is checked at least
      // once.
      do {
        Pair<Boolean, Integer> returnValue = getExitValue(proc, timeLeft);
        exitVal = ((Integer) returnValue.getValue()).intValue();
        bProcessCompleted = ((Boolean) returnValue.getKey()).booleanValue();
        if (bProcessCompleted) {
          break;
        }
        long timeElapsed = System.currentTimeMillis() - startTime;
        timeLeft = this.timeoutMillis - timeElapsed;
      } while (timeLeft > 0L && (this.job == null || (this.job != null
          && !this.job.isCancellationRequested())));

      if (!bProcessCompleted) {
        // A timeLeft below 1 means the time ran out; otherwise the loop ended because cancellation
        // was requested.
        if (timeLeft < 1L) {
          appendLog(MessageFormat.format(
              "Publish process timeout. Process did not complete in given time {0}ms",
              new Object[] {Long.valueOf(this.timeoutMillis)}));
        } else {
          appendLog("Output generation was cancelled");
        }
        // Forcing -1 keeps success false. The output collected by the readers is not logged on
        // this path.
        exitVal = -1;
        proc.destroy();
      } else {
        // Output is read while the process runs and collected here once the readers finish.
        outReader.join();
        errReader.join();
        // Standard output and standard error are appended as separate blocks, so their original
        // interleaving is lost.
        appendLog(outText.toString());
        appendLog(errText.toString());
        appendLog(MessageFormat.format("Publish process completed in {0}ms",
            new Object[] {Long.valueOf(System.currentTimeMillis() - startTime)}));
      }
      boolean bSucc = (exitVal == 0);
      this.success.set(bSucc);
    } catch (Exception e) {
      // This catches failures to start the process and the GuidesException thrown by an
      // interrupted sleep; success stays false.
      appendLog(e);
    }
    // This runs after the try block, so the waiting caller is woken even after a caught exception.
    synchronized (this.feedbackMsg) {
      this.feedbackMsg.set(true);
      this.feedbackMsg.notify();
    }
  }

  /**
   * Returns (true, exit code) once the process has exited. While the process is running, exitValue
   * throws, and the method returns (false, -1) after a short sleep.
   */
  public Pair<Boolean, Integer> getExitValue(Process proc, long timeLeft)
      throws GuidesException {
    int exitVal = -1;
    boolean bProcessCompleted = false;
    try {
      exitVal = proc.exitValue();
      bProcessCompleted = true;
    } catch (IllegalThreadStateException e) {
      // process still running; wait a little before the next check
      if (timeLeft > 0L) {
        sleepThread(timeLeft);
      }
    }

    return new Pair(bProcessCompleted, exitVal);
  }

  /**
   * The cap of 100ms makes the loop poll and check for cancellation about ten times a second. The
   * interrupt flag is restored before the exception is wrapped.
   */
  public void sleepThread(long timeLeft) throws GuidesException {
    try {
      Thread.sleep(Math.min(timeLeft, 100L));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new GuidesException("external publish process interrupted", e);
    } catch (Exception e) {
      throw new GuidesException("Error in external publish process ", e);
    }
  }

  /**
   * Reads the stream to its end, which comes when the process closes it. Daemon threads do not
   * keep the JVM alive if a process hangs.
   */
  private Thread startReader(final InputStream in, final StringBuffer out) {
    Thread reader = new Thread(() -> {
      try {
        out.append(IOUtils.toString(in, StandardCharsets.UTF_8.toString()));
      } catch (IOException e) {
        appendLog(e);
      }
    });
    reader.setDaemon(true);
    reader.start();
    return reader;
  }

  /**
   * A repository failure here only adds a note to the log, and the publish continues.
   */
  private void setMetaDataForOutputNode() {
    try {
      NodeUtils.setCurrentTimer(this.outputHistoryPath, this.session, "executionTime",
          System.currentTimeMillis());
      this.session.getNode(this.outputHistoryPath).setProperty("outputStatus", "Executing");
      this.session.save();
    } catch (RepositoryException e) {
      appendLog("Ignoring outputStatus for review and approval.");
    }
  }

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

  public String getLog() {
    String sLog;
    synchronized (this.log) {
      sLog = this.log.toString();
    }
    return sLog;
  }
}
