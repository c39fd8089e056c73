/*
 * Workflow process step that converts a generation's logs.txt into stored HTML. For each work item
 * it opens a service-user session and reads outputHistoryPath from the workflow metadata.
 * LogToHtml then matches the log against the category nodes under /var/dxml/logs and saves the
 * HTML, its status and per-category counts on logs.txt/jcr:content. Any failure is logged as a
 * warning, so the step never throws to the workflow.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.fmdita.common.ClosableState;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.Map;

import javax.jcr.Node;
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
	@Property(name = "service.description", value = "Generate HTML string from logs"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "Generate HTML string from logs")
})
public class LogToHtmlWorkflow implements WorkflowProcess {

	// Set and cleared through bindRepository and unbindRepository below.
	@Reference
	private SlingRepository repository;

    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    
    @Activate
    protected void activate(Map<String, Object> properties) {
    }

    @Deactivate
    protected void deactivate(Map<String, Object> properties) {
    }
    
	public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
		
		
    	// ClosableState is closed when this block ends, even after an exception, so each execution
    	// releases its service session.
    	try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null)) {

        	Session session = loggedInState.getSession();
        	
    		WorkflowData workflowData = item.getWorkflowData();
			MetaDataMap metaDataMap = workflowData.getMetaDataMap();
			// If this metadata entry is missing, the value is null and the path below becomes
			// "null/logs.txt/jcr:content". The lookup then fails and is only logged.
			String outputHistoryPath = metaDataMap.get("outputHistoryPath", String.class);
			
			// get logs.txt node from output history folder
			Node logContentNode = session.getNode(outputHistoryPath + "/logs.txt/jcr:content");			
			// generate log to html string and save it to logs.txt/jcr:content node
			LogToHtml log2html = new LogToHtml(outputHistoryPath + "/logs.txt", "/var/dxml/logs", session);
			// saveHtmlString calls session.save itself, so no further save is needed here.
			log2html.saveHtmlString(logContentNode, session);
		} catch (Exception e){
            // Catches every exception so a conversion failure doesn't stop the workflow.
            log.warn("Error: Failed while converting logs to HTML due to: ", e);
        }
	}
	
    protected void bindRepository(SlingRepository repository) {
        this.repository = repository;
    }

    // Clears the field only when it holds the instance being unbound, so a late unbind of an old
    // repository doesn't remove a newer binding.
    protected void unbindRepository(SlingRepository repository) {
        if (this.repository == repository) {
            this.repository = null;
        }
    }
}
