package com.adobe.fmdita.api.crxactivate;

import com.adobe.aem.guides.service.bulkactivation.BulkActivationService;
import com.adobe.fmdita.api.Services;
import com.adobe.fmdita.api.crxactivate.dto.ActivationDto;
import com.adobe.fmdita.api.exception.GuidesApiException;
import com.adobe.fmdita.common.CRXActivate;
import com.adobe.aem.guides.utils.JsonUtils;
import com.day.cq.replication.Replicator;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRXActivator {

	private static final Logger log = LoggerFactory.getLogger(CRXActivator.class);
	/**
	 * Api to activate using json string.
	 * Uses the 'publish' activation target.
	 * 
	 * @param jsonData
	 * @param outputStream
	 * @param session
	 * @throws GuidesApiException
	 */
	public static void activate(String jsonData, OutputStream outputStream,Session session) throws GuidesApiException {
		log.info("[AEM GUIDES][JAVA API] activate using json called");

		// Delegates with the fixed target "publish".
		activate(jsonData, outputStream, "publish",session);
	}
	
	/**
	 * Api to activate using ActivationDto
	 * Uses the 'publish' activation target.
	 * <p>This is another function for {@link CRXActivator#activate(String, OutputStream, Session)}<p>
	 * @param activationDto
	 * @param outputStream
	 * @param session
	 * @throws GuidesApiException
	 */
	public static void activate(ActivationDto activationDto, OutputStream outputStream,Session session) throws GuidesApiException {
		log.info("[AEM GUIDES][JAVA API] activate using dto called");

		// Serialises the DTO to JSON so both entry points share one code path.
		activate(JsonUtils.getInstance().getJson(activationDto), outputStream, "publish",session);
	}
	
	
	
	/**
	 * Api to activate using json string for given activation target
	 * 
	 * @param jsonData
	 * @param outputStream
	 * @param activationTargetInReqParam
	 * @param session
	 * @throws GuidesApiException
	 */
	
	public static void activate(String jsonData, OutputStream outputStream, String activationTargetInReqParam,Session session) throws GuidesApiException {
		log.info("[AEM GUIDES][JAVA API] activate for target called");

		try {
			// The requested target is resolved through getValidAgent, and the resolved agent is
			// used from here on.
			String activationTarget = BulkActivationService.getInstance().getValidAgent(activationTargetInReqParam);
		
			// The writer wraps the caller's stream as UTF-8 and is neither flushed nor closed
			// here, so output may stay buffered unless CRXActivate flushes it.
			PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)));
			
			Services services = Services.getInstance();
			Replicator replicator = services.getReplicator();
			CRXActivate manager = new CRXActivate(replicator,session);
			manager.execute(jsonData,activationTarget,writer);
			
		} catch (Exception e) {
			throw new GuidesApiException("Unable to activate", e);
		}
	}
}
