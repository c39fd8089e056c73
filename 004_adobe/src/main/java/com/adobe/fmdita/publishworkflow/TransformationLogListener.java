/*
 * Attaches Saxon message and error listeners to a transformer and later reads back what they
 * captured as strings. Error output goes through a PrintStream into an in-memory byte buffer.
 * getErrorListenerLogs therefore has content only after an attachErrorListener overload has run
 * and the transformation has reported something. Failures while attaching or reading are caught
 * and noted in an internal buffer rather than thrown.
 */
package com.adobe.fmdita.publishworkflow;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;

import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.s9api.XsltTransformer;

public class TransformationLogListener {

	private SaxonMessageListener msgList = null;
	private SaxonErrorListener errorList = null;
	private ByteArrayOutputStream baos = null;
	private PrintStream errorListLog = null;

	/**
	 * Collects fetched logs and failure notes; no method here returns it.
	 */
	private StringBuffer logs = new StringBuffer("");

	public void attachMsgListener(Transformer transformer) {
		try {
			msgList = new SaxonMessageListener();
			// A Transformer that is not Saxon's JAXP TransformerImpl fails this cast, caught
			// below, and msgList stays set but unattached.
			TransformerImpl transformerImpl = (TransformerImpl) transformer;
			transformerImpl.getUnderlyingController().setMessageEmitter(msgList);
		} catch (Exception e) {
			logs.append("Failed to attach message listener");
		}
	}

	public void attachErrorListener(Transformer transformer) {
		try {
			// Each call replaces the previous buffer, so error text captured before a second
			// attach is dropped.
			baos = new ByteArrayOutputStream();
			errorListLog = new PrintStream(baos);
			errorList = new SaxonErrorListener(errorListLog);
			transformer.setErrorListener(errorList);
		} catch (Exception e) {
			logs.append("Failed to attach error listener");
		}
	}

	public void attachErrorListener(XsltTransformer transformer) {
		try {
			baos = new ByteArrayOutputStream();
			errorListLog = new PrintStream(baos);
			errorList = new SaxonErrorListener(errorListLog);
			transformer.setErrorListener(errorList);
		} catch (Exception e) {
			logs.append("Failed to attach error listener");
		}
	}

	public String getMsgListenerLogs() {
		String msgLogs = "";
		try {
			if (null != msgList) {
				msgLogs = msgList.getMessage();
				logs.append(msgLogs);
			}
		} catch (Exception e) {
			logs.append("Failed to get logs from message listener");
		}
		return msgLogs;
	}

	public String getErrorListenerLogs() {
		String errorlogs = "";
		try {
			// If no attachErrorListener call ran, baos is null; the exception is caught and an
			// empty string is returned.
			errorlogs = new String(baos.toByteArray(), StandardCharsets.UTF_8);
			logs.append(errorlogs);
		} catch (Exception e) {
			logs.append("Failed to get logs from error listener");
		}
		return errorlogs;
	}

}
