/*
 * Workflow process step that sets the docstate metadata of a workflow payload to the step's
 * PROCESS_ARGS value. The write uses a service-user session opened for each execution. Only
 * JCR_PATH payloads are handled; any other payload type is ignored. Errors, such as a path with no
 * jcr:content/metadata child, are logged and not rethrown, so the workflow goes on without failing
 * this step.
 */
package com.adobe.fmdita.profiles.states;

import com.adobe.fmdita.common.ClosableState;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkItem;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.exec.WorkflowProcess;
import com.day.cq.workflow.metadata.MetaDataMap;

import java.util.Map;

import javax.jcr.Session;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
@Properties({
	@Property(name="service.description", value="Sets Document state for any DAM asset"),  
	@Property(name="service.vendor", value="Adobe"),  
	@Property(name="process.label", value= "Set Document State for any DAM asset")
})
public class SetDocumentStateWorkflowStep implements WorkflowProcess {
	
	@Reference
	private SlingRepository repository;
	
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	@Activate  
	protected void activate(Map<String,Object> properties) {
	}  
	  
	@Deactivate  
	protected void deactivate(Map<String,Object> properties){
	}
	
	@Override
	public void execute(WorkItem item, WorkflowSession wfsession, MetaDataMap args) throws WorkflowException {
		WorkflowData wfData = item.getWorkflowData();
		// The whole argument string becomes the state value; it may be null if no argument is
		// configured.
		String docState = args.get("PROCESS_ARGS", String.class);
		try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {
			Session session = loggedInState.getSession();
			if ("JCR_PATH".equals(wfData.getPayloadType())) {
				String filePath = (String) wfData.getPayload();
				// Saves immediately through the single-path overload.
				ProfileService.setdocstates(new String[] { filePath }, docState, session);
			}
		} catch (Exception e) {
			log.warn("Error: in adding docstate property", e);
		}
		return;
	}

	protected void bindRepository(final SlingRepository repository) {
		this.repository = repository;
	}

	protected void unbindRepository(final SlingRepository repository) {
		if (this.repository == repository) {
			this.repository = null;
		}
	}
}
