/*
 * Exposes publish workflow switches that come from OSGi configuration: the split workflow,
 * microservice publishing (general and for native PDF), the microservice URL and timeout, and a
 * list of steps to fail for testing. Both activate and modified pass the property map to setup,
 * which recomputes every field, so each configuration change fully replaces the earlier state. The
 * accessors only return what setup stored.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.PropertyUnbounded;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;

@Component(metatype = true, immediate = true,
		   label="DXML: Publish Workflow Configuration",
		   description = "Publish Workflow Configuration to switch to the Split Workflow and testing failures")
@Service
@Properties(
  { 
    @Property(name = "service.description", value = "DXML: Publish Workflow Configuration"),
    @Property(name = "service.vendor", value = "Adobe"),
    @Property(name = "process.label", value = "DXML: Publish Workflow Configuration")
  }
)
public class PublishWorkflowConfigurationService implements PublishWorkflowConfiguration {


	/**
	 * This hold the list of supported output types for microservice based publishing.
	 */
    public static final OutputType[] microServiceSupportedOutputs =
    									new OutputType[] {OutputType.PDF, OutputType.CUSTOM, OutputType.HTML5, OutputType.JSON};
    
    // The String value of each annotated constant is the configuration key that setup looks up;
    // the annotation only describes the field and its default in the configuration UI.
    @Property(unbounded = PropertyUnbounded.DEFAULT,
		    label = "Enable the Usage of the Split Workflow",
		    description = "If set to true the DXML Publish Split Workflow is used instead of the one-step workflow",
		    boolValue = false)
    private static final String WORKFLOW_USE_SPLIT = "dxml.use.split";

    @Property(unbounded = PropertyUnbounded.DEFAULT,
		    label = "Enable the Usage of the Microservice Based Publish Workflow",
		    description = "If set to true the DXML Microservice Based Publish Workflow is used instead of the "
		    		+"normal workflow. NOTE: Supported only on AEM Cloud",
		    boolValue = false)
    private static final String USE_PUBLISH_MICROSERVICE = "dxml.use.publish.microservice";
    
    @Property(unbounded = PropertyUnbounded.DEFAULT,
		    label = "Enable the Usage of the Microservice Based Publish Workflow for Native PDF",
		    description = "If set to true the DXML Microservice Based Publish Workflow is used instead of the "
		    		+"normal workflow for Native PDF. NOTE: Supported only on AEM Cloud",
		    boolValue = false)
    private static final String USE_PUBLISH_MICROSERVICE_NATIVE_PDF = "dxml.use.publish.microservice.native.pdf";
    
    @Property(unbounded = PropertyUnbounded.DEFAULT,
		    label = "Publish Microservice URL",  
		    description = "Url to access the publish microservice. NOTE: Supported only on AEM Cloud")
    private static final String PUBLISH_MICROSERVICE_ENDPOINT = "dxml.publish.microservice.url";

    @Property(unbounded = PropertyUnbounded.DEFAULT,
		    label = "Publish Microservice Timeout",  
		    description = "Timeout to stop polling for microservice response")
    private static final String PUBLISH_MICROSERVICE_TIMEOUT = "dxml.publish.microservice.timeout";

    // Declared as an unbounded array, so the value is expected as String[]; setup copies the
    // entries verbatim and does not parse the step=parameter form.
    @Property(unbounded = PropertyUnbounded.ARRAY,
    		label = "Publish Split Workflow Test Failures",
    		description = "Each entry is the workflow step to fail, format: <step name>[=<paramter>]. "
    				+"Supported step names: "
    				+ "'aemsite-parsing', "
    				+ "'aemsite-generation', "
    				+ "'dita-ot', "
    				+ "'fmps', "
    				+ "'post-generation'")
    private static final String WORKFLOW__SPLIT_TEST_FAILURE_STEPS = "dxml.split.test.failures";

    private boolean splitWorkflow;
    
    private boolean publishMicroService;
    
    private boolean publishMicroServiceNativePdf;
    
    private String publishServiceUrl;
    
    private int publishMicroserviceTimeout;
    
    // The list is final and is refilled in place, so a reference returned earlier by
    // workflowStepFailures sees the new entries after reconfiguration.
    private final List<String> workflowStepFailures = new ArrayList<>();
    
    @Activate
    protected void activate(Map<String, Object> properties) {
        setup(properties);
    }
 
    @Modified
    protected void modified(Map<String, Object> properties) {
        setup(properties);
    }

	private void setup(Map<String, Object> properties) {
		Object temp = properties.get(WORKFLOW_USE_SPLIT);
        // A flag is set only when the value's toString equals "true" in any case: Boolean.TRUE or
        // "TRUE" gives true, while "yes" or a missing key gives false.
        this.splitWorkflow = (temp != null && temp.toString().equalsIgnoreCase("true"));
        
    	temp = properties.get(USE_PUBLISH_MICROSERVICE);
    	this.publishMicroService = (temp != null && temp.toString().equalsIgnoreCase("true"));
    	
    	temp = properties.get(USE_PUBLISH_MICROSERVICE_NATIVE_PDF);
    	this.publishMicroServiceNativePdf = (temp != null && temp.toString().equalsIgnoreCase("true"));
    
    	// A missing URL becomes the empty string rather than null.
    	this.publishServiceUrl = properties.get(PUBLISH_MICROSERVICE_ENDPOINT) == null ? "" :  properties.get(PUBLISH_MICROSERVICE_ENDPOINT).toString();
    	
    	// PropertiesUtil.toInteger falls back to the default when the value is missing or not
    	// convertible; the default is 90 * 60000 = 5,400,000.
    	this.publishMicroserviceTimeout = PropertiesUtil.toInteger(properties.get(PUBLISH_MICROSERVICE_TIMEOUT), 90 * 60000);
    	
        temp = properties.get(WORKFLOW__SPLIT_TEST_FAILURE_STEPS);
        // The list is cleared first so that entries removed from the configuration disappear; if
        // the value is not a String[], for example a single String, the list stays empty.
        this.workflowStepFailures.clear();
        if (temp instanceof String[]) {
        	this.workflowStepFailures.addAll(Arrays.asList((String[])temp));
        }
	}
    
	public boolean useSplitWorkflow() {
		return splitWorkflow;
	}
	
	public boolean usePublishMicroService() {
		return publishMicroService;
	}
	
	public boolean usePublishMicroServiceForNativePdf() {
		return publishMicroServiceNativePdf;
	}
	
	@Override
	public List<String> workflowStepFailures() {
		return workflowStepFailures;
	}

	public String publishServiceUrl() {
		return publishServiceUrl;
	}
	
	public int getMicroServiceTimeout() {
		return publishMicroserviceTimeout;
	}
	
	public List<OutputType> getMicroServiceSupportedOutputs() {
		// Arrays.asList gives a fixed-size view backed by the static array, so add or remove
		// throws UnsupportedOperationException and set writes through to the shared array.
		return Arrays.asList(microServiceSupportedOutputs);
	}
}
