/*
 * Queues and runs bulk replication jobs. startBulkActivationJob writes a first line to the
 * progress node and adds a guides/bulkReplicate job holding the user, JSON, progress path and
 * target. The executor later calls startReplicationForPath, which runs CRXActivate through
 * execute. It writes the buffered log and a status to the progress node before and after
 * activation. activate stores a static instance that getInstance returns, and getValidAgent maps a
 * requested target to "preview" or "publish" depending on the environment.
 */
package com.adobe.aem.guides.service.bulkactivation;

import com.adobe.fmdita.common.CRXActivate;
import com.adobe.fmdita.common.Environment;
import com.day.cq.replication.Replicator;
import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = BulkActivationService.class)
public class BulkActivationService {

	/**
	 * Set only by activate or setInstance; it stays null until one of them runs, so callers of
	 * getInstance must allow for null.
	 */
	private static BulkActivationService instance=null;
	private final Logger log = LoggerFactory.getLogger(BulkActivationJobExecutor.class);
	
	
	@Reference
    private JobManager jobManager;
	
	public static BulkActivationService getInstance() {
		return instance;
	}
	
	@VisibleForTesting
	public static void setInstance(BulkActivationService instanceToSet) {
		instance = instanceToSet;
	}
	
	@Activate
	protected void activate(final ComponentContext ctx) {
		BulkActivationService.instance = this;
	}
	
	/**
	 * The trackProgress and bulkActivationService arguments are not used.
	 */
	public CRXActivate getCrxActivatorInstance(Replicator replicator,Session session,String trackProgress,BulkActivationService bulkActivationService) {		
		return new CRXActivate(replicator, session);
	}
	
	/**
	 * Resolve the replication agent for the requested activation target
	 * 
	 * @param activationTargetInReqParam
	 * @return agent name, "preview" or "publish"
	 */
	public String getValidAgent(String activationTargetInReqParam) {
		// Defaults to PUBLISH. On cloud the uppercased request value decides, so "preview" gives
		// PREVIEW, and an unknown name makes valueOf throw IllegalArgumentException. Off cloud the
		// result is always "publish" and a mismatch such as "preview" is only logged.
		ActivationAgentType agent = ActivationAgentType.PUBLISH;
		if (Environment.isCLOUD()) {
			agent = ActivationAgentType.getValue(activationTargetInReqParam);
		} else {
			if(!ActivationAgentType.PUBLISH.toString().equals(activationTargetInReqParam.toUpperCase())) {
				log.warn("Invalid activation agent '/{}' given in request params, using default agent Publish for on-premise",activationTargetInReqParam);
			}
		}
		return ActivationAgentType.PREVIEW.equals(agent) ? "preview":"publish";
	}

	public String startBulkActivationJob(Session session, String jsonStr, String trackProgress, String activationTarget) throws RepositoryException{
		log.debug("Adding replication job for {}, options {} and history path {} ", session.getUserID(),
				jsonStr, trackProgress);
		
		// These four keys pass through BulkActivationJobOptions, whose getOrDefault only fills
		// missing keys, so a null put here stays null.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("user", session.getUserID());
		properties.put("jsonStr", jsonStr);
		properties.put("trackProgress", trackProgress);
		properties.put("activationTarget", activationTarget);
		
		BulkActivationWriterWrapper writerWrapper = getNewBulkActivationWriterWrapper();
		CRXActivate.write(writerWrapper,"Queuing bulk replication job ....");
		// Writes the queued message to the progress node with status Unsuccessful. The run later
		// writes a fresh buffer over jcr:data, so this line does not survive into the final log.
		writetrackProgress(session,trackProgress,writerWrapper,false);
		 
        BulkActivationJobOptions bulkActivationJobOptions = new BulkActivationJobOptions(properties);
        Map<String, Object> jobProperties = bulkActivationJobOptions.getJobProperties();
		
        Job job =jobManager.addJob("guides/bulkReplicate", jobProperties);
        
        if(job!=null) {
        	log.debug("created a pending job with job id {} and source {} ",job!=null?job.getId():"");	
        }else {
        	 log.debug("creating job failed ");
        }
        
        // Returns the job ID, or "" when addJob returned null, so callers should test for an empty
        // string.
        return job!=null?job.getId():"";
	}
    
	public BulkActivationWriterWrapper getNewBulkActivationWriterWrapper() {
		// The StringWriter is not kept by this method; writetrackProgress reads the wrapper's own
		// buffer, which println fills.
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);
		BulkActivationWriterWrapper writerWrapper = new BulkActivationWriterWrapper(new ByteArrayOutputStream(),
				writer);
		return writerWrapper;
	}
    	
	public void writetrackProgress(Session session, String progressPath,BulkActivationWriterWrapper writerWrapper,boolean isSuccess) throws RepositoryException{
        // A blank or missing progress path makes this a no-op, so progress tracking is optional.
        if (StringUtils.isBlank(progressPath)) {
        	log.debug("{} progress path is empty ",progressPath);
            return;
        }

        if(!session.nodeExists(progressPath)) {
        	log.debug("{} progress path not present ",progressPath);
            return;
        }
        
        Node targetData = session.getNode(progressPath);
        

		// The whole buffer so far replaces jcr:data each time, encoded as UTF-8, rather than being
		// appended.
		try (InputStream bais = new ByteArrayInputStream(writerWrapper.buffer.toString().getBytes(StandardCharsets.UTF_8))) {
			Binary binary = session.getValueFactory().createBinary(bais);
			targetData.setProperty("jcr:data", binary);
			targetData.setProperty("statusDate", Calendar.getInstance());
			// Status is Successful only when isSuccess is true; the interim call from execute
			// always passes false.
			targetData.setProperty("status", !isSuccess? "Unsuccessful":"Successful");
			session.save();
		} catch (Exception e) {
            // Any failure here, the save included, is logged and swallowed, so writing the log
            // cannot change the replication result.
            log.warn("Failed to write replication log to outputput node ", e);
        }
    }
	
	/**
	 * Runs the replication for the job and writes its log to the progress path.
	 * @return true if the replication succeeded
	 */
	public boolean startReplicationForPath(BulkActivationJobOptions jobProperties,Session session,Replicator replicator) throws RepositoryException{
    	CRXActivate activator = getCrxActivatorInstance(replicator, session,jobProperties.getTrackProgress(),this);
    		
    		// One wrapper collects every line of the run, so the interim and final progress writes
    		// show the same growing log.
    		BulkActivationWriterWrapper writerWrapper = getNewBulkActivationWriterWrapper();
    		boolean isSuccess = execute(activator,jobProperties, writerWrapper, session);
    		writetrackProgress(session,jobProperties.getTrackProgress(),writerWrapper,isSuccess);
    		
    	return isSuccess;
    }
    
    public boolean execute(CRXActivate activator,BulkActivationJobOptions jobProperties,BulkActivationWriterWrapper writerWrapper,
    		Session session) {
		// Exceptions from the writes or from activator.execute are caught and reported as false to
		// startReplicationForPath.
		try {
			CRXActivate.write(writerWrapper,"Starting bulk replication job for jobid "+jobProperties.getJobId());
			CRXActivate.write(writerWrapper,"Starting bulk replication job for Agent "+ jobProperties.getActivationTarget());
			
			writetrackProgress(session,jobProperties.getTrackProgress(),writerWrapper,false);
			activator.execute(jobProperties.getJsonString(), jobProperties.getActivationTarget(),writerWrapper);
			return true;
		} catch (Exception e) {
			log.warn("Error: exception in ActivationServlet",e);
			return false;
		}
	
    }
	
}
