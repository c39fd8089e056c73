/*
 * Consumes queued Sling jobs on the conversion-workflow topic. Each job carries a path, a user id
 * and the time it was added, and the consumer picks a conversion workflow model by testing the
 * path against each format's configured input directories and file extensions. For each job it
 * opens a service-user JCR session and resource resolver in try-with-resources, so both are closed
 * whatever happens. It then reloads the extension and directory lists into instance fields and
 * walks an ordered chain of checks where the first match wins. A matched path goes to
 * ConversionUtils to start the workflow, and unmatched paths and caught failures still end as
 * JobResult.OK.
 */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.ConversionConfigs;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.conversionutils.ConversionUtils;
import com.adobe.fmdita.output.ConversionOutput;
import com.adobe.fmdita.service.AEMVars;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job consumer that starts the conversion workflow matching the input
 * directory and extension of the queued path.
 */
@Component
@Service(value = JobConsumer.class)
@Property(name = "job.topics", value = "com/sling/eventing/conversionworkflow/job")
public class StartConversionWorkflows implements JobConsumer {

	/**
	 * Key looked up in each format's configuration map to get the directories whose files that
	 * format converts.
	 */
	public static final String INPUT_DIRS = "inputDirs";

	private final Logger LOG = LoggerFactory.getLogger(this.getClass());

	@Reference
	private SlingRepository repository;

	@Reference
	private WorkflowService workflowService;

	@Reference
	private ResourceResolverFactory resolverFactory;

	@Reference
	private AEMVars aemVars;

	/**
	 * Per-format lists that live on the component instance rather than in the job, and are
	 * refilled at the start of every process call before any matching.
	 */
	private List<String> html_Extensions = null;
	private List<String> htmlzip_Extensions = null;
	private List<String> doc_Extensions = null;
	private List<String> xml_Extensions = null;
	private List<String> idml_Extensions = null;
	private List<String> html_InputDirs = null;
	private List<String> doc_InputDirs = null;
	private List<String> xml_InputDirs = null;
	private List<String> idml_InputDirs = null;

	@Override
	public JobResult process(Job eventJob) {
		// Job properties are cast directly, so a property stored with another type throws
		// ClassCastException, which neither catch block below handles.
		String path = (String) eventJob.getProperty("path");
		String userid = (String) eventJob.getProperty("userid");
		Long dateAdded = (Long) eventJob.getProperty("dateAdded");

		String workflowName = null;
		String fileType = null;
		String conversionNodeAbsPath = null;
		StringBuffer logs = new StringBuffer("");

		try (ClosableState closableState = new ClosableState("fmdita-serviceuser", repository, null);
				ClosableResolver closableResolver = new ClosableResolver(resolverFactory, "fmdita-serviceuser")) {
			Session session = closableState.getSession();
			ResourceResolver resResolver = closableResolver.getResolver();

			// Both loads must run before the checks below, which read these fields.
			initializeExtension(session, resResolver);
			initializeInputDirs(session, resResolver);

			try {
				// Branch order matters where extensions overlap: "zip" is in both the HTML-zip and
				// IDML lists, so a .zip under a directory configured for both HTML and IDML takes
				// the htmlziptodita branch and never reaches the IDML check.
				if (PathUtils.checkDirs(path, html_InputDirs) && PathUtils.checkExtension(path, html_Extensions)) {

					workflowName = aemVars.getWorkflowModel("/models/h2d-transform");
					fileType = "HTML";

				} else if (PathUtils.checkDirs(path, html_InputDirs) && PathUtils.checkExtension(path, htmlzip_Extensions)) {

					workflowName = aemVars.getWorkflowModel("/models/htmlziptodita");
					fileType = "HTML";

				} else if (PathUtils.checkDirs(path, idml_InputDirs) && PathUtils.checkExtension(path, idml_Extensions)) {
					LOG.info("IDML with input path :{}", idml_InputDirs);
					workflowName = aemVars.getWorkflowModel("/models/idmltodita");
					fileType = "IDML";

				} else if (PathUtils.checkDirs(path, doc_InputDirs) && PathUtils.checkExtension(path, doc_Extensions)) {

					workflowName = aemVars.getWorkflowModel("/models/word2dita");
					fileType = "DOCX";

				} else if (PathUtils.checkDirs(path, xml_InputDirs) && PathUtils.checkExtension(path, xml_Extensions)) {

					workflowName = aemVars.getWorkflowModel("/models/xsl-transform");
					fileType = "XML";

				} else {
					// not our type of file, just ignore and return
					return JobResult.OK;
				}

				// Reached only after one branch has set both workflowName and fileType; the else
				// branch returns earlier.
				ConversionUtils.startConversionWorkflow(session, userid, dateAdded, path, workflowName, fileType,
						new HashMap<>());
			} catch (WorkflowException | RepositoryException ex) {
				// The message is appended to logs before the two ConversionOutput calls, so the
				// status update and the saved logs carry the same text; the job still ends with OK
				// below.
				String errormsg = "Failed to start workflow";
				logs.append(errormsg);
				LOG.warn("Error: {}", errormsg, ex);
				ConversionOutput.setNodeProperty(session, conversionNodeAbsPath, "status", "Failed", logs);
				ConversionOutput.saveLogsToNode(logs.toString(), conversionNodeAbsPath, session);
			}
		} catch (LoginException | RepositoryException ex1) {
			// A failure opening the session or resolver means no workflow is attempted; it is only
			// logged and the method still returns OK.
			LOG.warn("Error: Failed to login user due to ", ex1);
		}
		return JobResult.OK;
	}

	private void initializeInputDirs(Session session, ResourceResolver resolver) {

		// Unchecked casts: each config map must hold a List<String> under INPUT_DIRS, and a
		// missing key leaves the field null.
		html_InputDirs = (List<String>) ConversionConfigs.htmlConfigs.get(INPUT_DIRS);
		doc_InputDirs = (List<String>) ConversionConfigs.wordConfigs.get(INPUT_DIRS);
		xml_InputDirs = (List<String>) ConversionConfigs.genericConfigs.get(INPUT_DIRS);
		idml_InputDirs = (List<String>) ConversionConfigs.idmlConfigs.get(INPUT_DIRS);
	}

	private void initializeExtension(Session session, ResourceResolver resolver) {

		html_Extensions = new ArrayList<String>();
		htmlzip_Extensions = new ArrayList<String>();
		doc_Extensions = new ArrayList<String>();
		xml_Extensions = new ArrayList<String>();
		idml_Extensions = new ArrayList<String>();

		// Arrays.asList returns fixed-size lists, and these four replace the ArrayLists created
		// above.
		html_Extensions = Arrays.asList("htm", "html");
		htmlzip_Extensions = Arrays.asList("zip");
		idml_Extensions = Arrays.asList("idml", "zip");
		doc_Extensions = Arrays.asList("doc", "docx");

		// Only xml_Extensions keeps its fresh ArrayList; it is handed to
		// PathUtils.getGenericInputExts, and whatever that call leaves in it decides which files
		// the XML branch accepts.
		PathUtils.getGenericInputExts(xml_Extensions);

	}

	/*
	 * The following bind*** methods are for the OSGi container to inject the
	 * respective object dynamically
	 */
	protected void bindRepository(SlingRepository r) {
		this.repository = r;
	}

	protected void unbindRepository(SlingRepository r) {
		// The identity check means an unbind for a reference that was already replaced leaves the
		// newer binding in place.
		if (this.repository == r)
			this.repository = null;
	}

	protected void bindWorkflowService(WorkflowService r) {
		this.workflowService = r;
	}

	protected void unbindWorkflowService(WorkflowService r) {
		// Same identity guard as unbindRepository.
		if (this.workflowService == r)
			this.workflowService = null;
	}

	protected void bindResolverFactory(ResourceResolverFactory f) {
		this.resolverFactory = f;
	}

	protected void unbindResolverFactory(ResourceResolverFactory f) {
		if (this.resolverFactory == f)
			this.resolverFactory = null;
	}

	protected void bindAemVars(AEMVars c) {
		this.aemVars = c;
	}

	protected void unbindAemVars(AEMVars c) {
		if (this.aemVars == c)
			this.aemVars = null;
	}

}
