package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.PageUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.PublishOutputType;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.PersistenceException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for publish workflow steps. execute() resolves operation, source path and preset from the
 * workflow metadata, runs handleExecution(), records the step name under /var/dxml/temp/<jobId> so
 * a restarted workflow can see it was done, then cleans up. Every checked failure is routed to
 * handleException() rather than rethrown.
 */
public abstract class PublishWorkflowStepBase implements WorkflowProcess {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    protected final Logger perfLogger = LoggerFactory.getLogger("com.adobe.fmdita.perf");

    /**
     * Test failure lists keyed by job id. Static, so they are shared by all step instances and
     * entries are never removed.
     */
    static private Map<String, List<String>> testing = new HashMap<>();

    @Override
    public void execute(WorkItem workItem, WorkflowSession workflowSession, MetaDataMap doNotUse) throws WorkflowException {

        // Start a timer:
        // --------------
        long startTime = System.nanoTime();

        try {

            log.info("Start Publish Workflow Step for payload: '{}'", workItem.getWorkflowData().getPayload());
            log.info("Running workflow on pod: '{}'", System.getenv("HOSTNAME"));

            WorkflowData workflowData = workItem.getWorkflowData();

            MetaDataMap metaDataMap = workflowData.getMetaDataMap();

            // A typed "pwg-operation" wins. Otherwise the plain "operation" string is upper-cased
            // and matched to the enum name. A missing or unknown value is only logged, leaving
            // opCode null for handleExecution().
            PublishOutputType opCode = metaDataMap.get("pwg-operation", PublishOutputType.class);
            if (opCode == null) {
                String operationStr = metaDataMap.get("operation", String.class);
                try {
                    // check if the enum matches and return the object of the opcode
                    String operationUpper = operationStr.toUpperCase();
                    opCode = PublishOutputType.valueOf(operationUpper);
                } catch(Exception e) {
                    log.warn("Exception : {}", e.getMessage());
                }
            }


            log.info("opCode is {}", opCode);

            Preset output = metaDataMap.get("pwg-preset", Preset.class);

            // Without an explicit "pwg-sourcePath", the workflow payload is taken as the source
            // path.
            String sourcePath = metaDataMap.get("pwg-sourcePath", String.class);
            if (sourcePath == null) {
                sourcePath = workflowData.getPayload().toString();
            }

            // Both the JCR session and the resolver log in as "fmdita-serviceuser".
            // try-with-resources closes them even when a step fails.
            try (ClosableState repoState = new ClosableState("fmdita-serviceuser", getSlingRepository(), null);
                 ClosableResolver resolver = new ClosableResolver(getResolverFactory(), "fmdita-serviceuser")) {

                Session session = repoState.getSession();
                ResourceResolver resourceResolver = resolver.getResolver();

                PageUtils pageUtils = new PageUtils(resourceResolver); // Single instance shared by the step

                String initiator = workItem.getWorkflow().getInitiator();

                String outputHistoryPath = metaDataMap.get("outputHistoryPath", String.class);
                // The job id is the last path segment of outputHistoryPath. All workflow state for
                // this run is stored under that name.
                String jobId = PathUtils.getNodeName(outputHistoryPath);

                // Check whether this step was already completed in an earlier run:
                boolean alreadyHandled = isWorkflowStepHandled(resourceResolver, jobId, getGenerationName());

                // When the preset is not in the metadata, it is read back from the JSON stored
                // under the job's state node. If that fails as well, output stays null and the
                // handlers below would fail when they use it.
                if (output == null) {
                    // The preset is missing from the metadata, so load the one stored with the workflow state.
                    log.info("Preset is null. Will fetch it from repo");
                    output = loadSerializable(resourceResolver, jobId, "pwg-preset", Preset.class);
                }

                handleExecution(resourceResolver, session, workflowSession, opCode, sourcePath, output, initiator, metaDataMap, pageUtils, jobId, alreadyHandled);

                // Added to indicate the Step is complete (in case we want to re-start it):
                addWorkflowState(resourceResolver, jobId, getGenerationName());
                // The commit persists the state array written through the ModifiableValueMap.
                // Without it the "already handled" mark would be lost.
                resourceResolver.commit();

                // Cleanup runs after the commit. A failed cleanup is only logged and does not fail
                // the step.
                boolean nodesDeleted = cleanUp(session, jobId);
                if (!nodesDeleted) {
                     log.debug("Failed to delete temporary publish nodes");
                }

                // Check if testing wants to fail the workflow midway through:
                failForTesting(jobId, getGenerationName());

            } catch (RepositoryException e) {
                handleException(metaDataMap, "Error: Failed to write to Node", e, getSlingRepository(), output);
            } catch (LoginException e) {
                handleException(metaDataMap, "Error: Failed to obtain Resource Resolver", e, getSlingRepository(), output);
            } catch (PersistenceException e) {
                handleException(metaDataMap, "Error: Persistence Failure", e, getSlingRepository(), output);
            } catch (RuntimeException | WorkflowException e) {
                handleException(metaDataMap, "Error: Unexpected failure", e, getSlingRepository(), output);
            }

        } finally {
            // Report the end:
            // ---------------
            long durationInNano = System.nanoTime() - startTime;
            // Integer division, truncated to milliseconds. The value is unused; logTiming()
            // measures again.
            double d = durationInNano / 1_000_000;
            logTiming(startTime,"Publish Workflow Step: '" +  getGenerationName() + "'");
        }
    }

    /**
     * Write the core business logic of the Step here.
     *
     * @param resourceResolver      The Resource Resolver with login JCR permissions.
     * @param session               The Repository session with login JCR permissions.
     * @param workflowSession       The Workflow session.
     * @param opCode                The Operation code to determine if the operation is PREVIEW or PUBLISH.
     * @param sourcePath            The Source path being used to write the output
     * @param output                The Output configuration being processed.
     * @param initiator             The Workflow initiator.
     * @param metaDataMap           The Workflow meta-data.
     * @param pageUtils             The PageUtils instance to be used.
     * @param jobId                 The current Workflow's Job ID.
     * @param alreadyHandled        True if the step has already been completed in an earlier run,
     *                              so maybe the files have already been generated.
     * @throws WorkflowException    Throw the Workflow Exception, rather than handle it, as this
     *                              means the workflow has ended and we cannot use this instance again.
     */
    protected abstract void handleExecution(
            ResourceResolver    resourceResolver,
            Session             session,
            WorkflowSession     workflowSession,
            PublishOutputType   opCode,
            String              sourcePath,
            Preset              output,
            String              initiator,
            MetaDataMap         metaDataMap,
            PageUtils           pageUtils,
            String              jobId,
            boolean             alreadyHandled
    ) throws WorkflowException;

    /**
     * Is the given workflow step already handled?
     *
     * @param resourceResolver      The Resource Resolver to use.
     * @param jobId                 The Workflow Job ID to check.
     * @param stateName             The State Name to check for.
     * @return                      True if already handled before.
     */
    protected boolean isWorkflowStepHandled (ResourceResolver resourceResolver, String jobId, String stateName) {
        // Level 0 means the top workflow, so the plain state name is compared with no suffix.
        return isWorkflowStepHandled(resourceResolver, jobId, stateName, 0);
    }

    /**
     * Is the given workflow step already handled at the given level?
     *
     * @param resourceResolver      The Resource Resolver to use.
     * @param jobId                 The Workflow Job ID to check.
     * @param stateName             The State Name to check for.
     * @param level                 The level of Workflow->Sub-Flow->Sub-Flow to check if the Workflow State is already handled.
     * @return                      True if already handled before.
     */
    protected boolean isWorkflowStepHandled (ResourceResolver resourceResolver, String jobId, String stateName, int level) {

        boolean answer = false;
        Resource wfStateRootResource = getWorkflowStateResource(resourceResolver, jobId);
        if (wfStateRootResource != null) {

            String[] states = wfStateRootResource.getValueMap().get("workflow-states", new String[0]);
            log.debug("Current Workflow States: '{}'", Arrays.asList(states));

            for (int i = 0; i < states.length; i++) {
                // At level > 0 the stored name plus the level is compared to stateName. For
                // example, stored "gen" at level 2 matches stateName "gen2".
                if (stateName.equals(((String) states[i]) + (level == 0 ? "" : String.valueOf(level)))) {
                    answer = true;
                    break;
                }
            }
        }

        log.debug("Is State: '{}' already handled: '{}'", stateName, answer);
        return answer;
    }

    /**
     * Add a Workflow state.
     *
     * @param resourceResolver      The Resource Resolver to use.
     * @param jobId                 The Workflow Job ID to check.
     * @param stateName             The State Name to add.
     */
    protected void addWorkflowState (ResourceResolver resourceResolver, String jobId, String stateName) {
        addWorkflowState(resourceResolver, jobId, stateName, 0);
    }

    /**
     * Add a Workflow state.
     *
     * @param resourceResolver      The Resource Resolver to use.
     * @param jobId                 The Workflow Job ID to check.
     * @param stateName             The State Name to add.
     * @param level                 The level of Workflow->Sub-Flow->Sub-Flow to check if the Workflow State is already handled.
     */
    protected void addWorkflowState (ResourceResolver resourceResolver, String jobId, String stateName, int level) {

        Resource wfStateRootResource = getWorkflowStateResource(resourceResolver, jobId);
        if (wfStateRootResource != null) {

            // The array is written through the value map but not committed here. The caller must
            // commit, as execute() does.
            ModifiableValueMap properties = wfStateRootResource.adaptTo(ModifiableValueMap.class);
            log.debug("DXML Temp properties: '{}'", properties);

            // Duplicates are skipped so that repeated runs don't grow the array. For example,
            // ["a"] plus "b" gives ["a","b"], and adding "b" again changes nothing.
            String[] states = properties.get("workflow-states", new String[0]);

            // Check if already added:
            boolean alreadyAdded = false;
            for (String state : states) {
                // At level > 0, the stored value already carries the level suffix, so this
                // comparison appends it a second time.
                String actualState = state + (level == 0 ? "" : String.valueOf(level));
                if (actualState.equals(stateName)) {
                    alreadyAdded = true;
                    break;
                }
            }

            if (!alreadyAdded) {

                String[] newStates = new String[states.length + 1];
                System.arraycopy(states, 0, newStates, 0, states.length);

                String actualState = stateName + (level == 0 ? "" : String.valueOf(level));
                newStates[states.length] = actualState;

                log.debug("Old States: '{}', new States: '{}'", Arrays.asList(states) , Arrays.asList(newStates));
                properties.put("workflow-states", newStates);

            } // else State has already been added - do nothing.
        }
    }

    /**
     * Load the Workflow Step Data from a previous run:
     *
     * @param resourceResolver      The Resource Resolver to use.
     * @param jobId                 The Workflow Job ID to check.
     * @param propertyName          The Property Name to check for.
     * @param clazz                 The class of the response you are serializing from Json.
     * @return                      T The Data to be loaded.
     */
    @SuppressWarnings("unchecked")
    protected <T> T loadSerializable (ResourceResolver resourceResolver, String jobId, String propertyName, Class<T> clazz) {

        T answer = null;
        Resource wfStateRootResource = getWorkflowStateResource(resourceResolver, jobId);
        if (wfStateRootResource != null) {

            log.info("Found the resource for jobId {}", jobId);
            try {

                // Read the stored Node
                Node node = wfStateRootResource.adaptTo(Node.class);
                // Data is kept as an nt:file-like child <propertyName>/jcr:content/jcr:data. If it
                // is missing, or reading and parsing fail, the method returns null.
                if (node.hasNode(propertyName) ) {

                    Node jcrContent = node.getNode(propertyName).getNode("jcr:content");

                    Property data = jcrContent.getProperty("jcr:data");
                    Binary binary = data.getBinary();
                    InputStream inputStream = binary.getStream();
                    if (inputStream != null) {

                        // Initialize a Java object mapper
                        ObjectMapper objectMapper = new ObjectMapper();
                        // The returned writer is discarded, so this call has no effect on the
                        // reading below.
                        objectMapper.writerWithDefaultPrettyPrinter();

                        // Parse the input stream into an object
                        answer = (T) objectMapper.readValue(inputStream, clazz);
                        log.info("{} serialised successfully for jobId {}", propertyName, jobId);
                    }
                }
            } catch (Exception e) {
                log.error("Failed to get node data: " + clazz, e);
            }
        }

        return answer;
    }

    /**
     * Save the Workflow Step Data in case we restart the workflow at a later point in time.
     *
     * @param resourceResolver      The Resource Resolver to use.
     * @param jobId                 The Workflow Job ID to check.
     * @param propertyName          The Property Name to check for.
     * @param object                The object to store. If this object was changed in a previous step, the change
     *                              will be saved to be used in future steps.
     */
    protected void storeSerializable (ResourceResolver resourceResolver, String jobId, String propertyName, Object object) {

        Resource wfStateRootResource = getWorkflowStateResource(resourceResolver, jobId);
        Node node = wfStateRootResource == null ? null : wfStateRootResource.adaptTo(Node.class);

        // Initialize a Java object mapper
        ObjectMapper objectMapper = new ObjectMapper();
        // The returned writer is discarded, so the JSON is written without pretty printing.
        objectMapper.writerWithDefaultPrettyPrinter();

        if (node != null) {
            try {

                // Serialize Java object back to Json
                String serializedObject = objectMapper.writeValueAsString(object);

                Node jcrContent;
                if (node.hasNode(propertyName)) {
                    jcrContent = node.getNode(propertyName).getNode("jcr:content");
                } else {
                    Node propertyNode = node.addNode(propertyName);
                    jcrContent = propertyNode.addNode("jcr:content");
                }

                Session session = resourceResolver.adaptTo(Session.class);
                ValueFactory valueFactory = session.getValueFactory();
                // Encoded with the platform default charset, while the reader lets Jackson detect
                // the encoding. Both sides must agree for non-ASCII text.
                InputStream is = new ByteArrayInputStream(serializedObject.getBytes(Charset.defaultCharset()));

                Binary binary = valueFactory.createBinary(is);
                Value value = valueFactory.createValue(binary);

                // Store the serialized data on the content node
                jcrContent.setProperty("jcr:data", value);
                // Saves the session immediately, separately from the commit in execute(). Errors
                // are logged, never thrown.
                session.save();

            } catch (Exception e) {
                log.error("Failed to add new node data", e);
            }
        }
    }

    /**
     * Get the resource used to store all of the Workflow States in the temp repository path.
     *
     * @param resourceResolver      The Resource Resolver to use.
     * @param jobId                 The Workflow Job ID to check.
     * @return                      The Resource used to store all of the Workflow States.
     */
    private Resource getWorkflowStateResource(ResourceResolver resourceResolver, String jobId) {

        Resource answer = null;
        try {
            // /var/dxml/temp must already exist. If it is absent, every state method quietly does
            // nothing or returns null/false.
            Resource tempFolder = resourceResolver.getResource("/var/dxml/temp");
            if (tempFolder != null) {

                answer = tempFolder.getChild(jobId);
                log.debug("Found a Job Id Child: '{}'", answer);
                if (answer == null) {

                    // Create the folder:
                    answer = resourceResolver.create(tempFolder, jobId, new HashMap<String, Object>() {{
                        put("jcr:primaryType", "nt:unstructured");
                    }});

                    log.debug("Created a Job Id Child: '{}'", answer);
                }
            } else log.debug("Could not find /var/dxml/temp -> exit");

        } catch (PersistenceException e) {
            log.debug("Failed to create Workflow State Resource -> ignore", e);
        }

        return answer;

    }

    /**
     * Get the Sling Repository
     * @return      The SlingRepository instance.
     */
    protected abstract SlingRepository getSlingRepository();

    /**
     * Get the Resource Resolver Factory.
     *
     * @return      The ResourceResolverFactory instance.
     */
    protected abstract ResourceResolverFactory getResolverFactory();

    /**
     * Get the Generate Name for this given operation so that
     * we can check if we have already been serviced.
     *
     * @return      A reference for this generate.
     */
    protected abstract String getGenerationName();

    /**
     * Get the Output Job Manager for this given operation.
     *
     * @return      The Output Job Manager for this given operation.
     */
    protected abstract OutputJobManager getOutputJobManager();

    /**
     * Get the configuration for the Publish Workflow.
     *
     * @return      The configuration for the Publish Workflow.
     */
    protected abstract PublishWorkflowConfiguration getPublishWorkflowConfiguration();

    /**
     * Marks the run failed in the metadata, sets the output status to "Finished", records the
     * exception on the output history node, and releases the current output job. When the preset
     * is null, outputHistoryPath is read from the workflow metadata instead.
     */
    protected void handleException(MetaDataMap metaDataMap, String message, Exception e, SlingRepository slingRepository, Preset output) {
        metaDataMap.put("pwg-success", false);
        log.error(message, e);

        // Update node to indicate the failure:
        // set outputStatus to finished
        String historyPath = output != null ? output.outputHistoryPath : metaDataMap.get("outputHistoryPath", String.class);
        WorkflowUtils.setOutputStatusPropertyAndSave(slingRepository, log, historyPath, "outputStatus", "Finished");

        OutputJob currentJob = getOutputJobManager().getCurrentJob();
        currentJob.setDone(true);

        // Store generated metadata on output node
        String sourcePath = metaDataMap.get("pwg-sourcePath", String.class);
        PublishOutput generatedOutput = metaDataMap.get("pwg-publishOutput", PublishOutput.class);
        if (generatedOutput == null) {
            // Avoid NPE if there is no generated output available
            generatedOutput = new PublishOutput();
        }
        generatedOutput.setSuccess(false);
        generatedOutput.appendException(e);
        storeGeneratedOutputMetadata(sourcePath, generatedOutput, output);

        // Reset the Output Job Semaphore:
        getOutputJobManager().resetCurrentJob();
    }

    /**
     * Should we fail this step for testing, as the Failure Id is present?
     *
     * @param jobId                 The Workflow Job ID to check.
     * @param failureId             The Enumeration indicating which Workflow Step we are in.
     * @return  The Failure String which matched or null for none.
     */
    protected String getFailure (String jobId, String failureId) {

        String answer = null;
        // The configured failure list is copied once per job. Every later match consumes the head
        // entry.
        List<String> f = testing.get(jobId);
        if (f == null) {

            List<String> failures = getPublishWorkflowConfiguration().workflowStepFailures();
            if (failures == null) {
                failures = new ArrayList<>();
            }

            //  Make it mutable:
            f = new ArrayList<>(failures);
            testing.put(jobId, f);
        }

        // Only the head of the list is checked, so failures fire in configured order. An entry
        // "step=3" matches failureId "step". With an empty list the test is "", which matches
        // nothing unless failureId is empty.
        String failure = (f.size() > 0 ? f.get(0) : "");
        String test = failure;
        int index = test.lastIndexOf('=');
        // index > 0: an entry starting with '=' is compared whole.
        if (index > 0) {
            test = test.substring(0, index);
        }

        if (failureId.equals(test)) {
            answer = failure;
            f.remove(0);
        }

        return answer;
    }

    /**
     * Get the parameter of the matching test failure (the text after the last '=').
     *
     * @param jobId                 The Workflow Job ID to check.
     * @param failureId             The Enumeration indicating which Workflow Step we are in.
     * @return  The Failure parameter or null for none.
     */
    protected String getFailureParameter (String jobId, String failureId) {

        String answer = null;
        String failure = getFailure(jobId, failureId);
        int index = (failure == null ? -1 : failure.lastIndexOf('='));
        // A trailing '=' yields null rather than an empty parameter. This consumes the failure
        // entry just like getFailure().
        if (index > 0 && index < failure.length() - 1) {
            answer = failure.substring(index + 1);
        }

        return answer;
    }

    /**
     * Get the parameter of the matching test failure as an integer.
     *
     * @param jobId                 The Workflow Job ID to check.
     * @param failureId             The Enumeration indicating which Workflow Step we are in.
     * @return  The Failure parameter or -1 for none or if it cannot be parsed.
     */
    protected int getFailureParameterInt (String jobId, String failureId) {

        int answer = -1;
        String parameter = getFailureParameter(jobId, failureId);

        if (parameter != null) {
            try {
                answer = Integer.parseInt(parameter);
            } catch (NumberFormatException e) {
                log.warn("Could not parse paramter: " + parameter, e);
            }
        }

        return answer;
    }

    /**
     * Should we fail this step for testing, as the Failure Id is present?
     *
     * @param jobId                 The Workflow Job ID to check.
     * @param failureId             The Enumeration indicating which Workflow Step we are in.
     */
    protected void failForTesting (String jobId, String failureId) throws WorkflowException {
        // Each matching entry fails the step once, because getFailure() removes it.
        if (getFailure(jobId, failureId) != null) {
            log.debug("\n\n\nDXML Test: Fail the workflow on purpose. Failure Id: '{}'\n\n\n", failureId);
            throw new WorkflowException("Test Failure as Configured");
        }
    }

    // Performance logging:
    static File localFolder = new File(".");
    /**
     * Static writer shared by all steps. It is opened once and set back to null after a write
     * error.
     */
    static Writer fileLogger = null;
    protected void logTiming (long startTimeInNano, String title) {

        long durationInNano = System.nanoTime() - startTimeInNano;

        // Setting localFolder to null turns off further file-logging attempts for the life of the
        // class.
        if (fileLogger == null && localFolder != null && localFolder.exists()) {

            log.debug("Log Folder: '{}'", localFolder.getAbsolutePath());

            try {
                // If on a local machine, try to log to a file:

                File temp = new File(localFolder, "launcher");
                if (!temp.exists()) {
                    temp = new File(localFolder, "crx-quickstart");
                }
                if (!temp.exists()) {
                    log.warn("Error: Failed to get Log Folder: '{}'", temp);
                    localFolder = null;
                } else {
                    temp = new File(temp, "logs");
                    if (!temp.exists()) {
                        log.warn("Error: Failed to get Logs Folder: '{}'", temp);
                        localFolder = null;
                    } else {
                        temp = new File(temp, "performance.txt");
                        // The writer is created only when performance.txt does not exist yet. When
                        // the file is already there, output falls back to perfLogger.
                        if (!temp.exists()) {

                            temp.createNewFile();
                            fileLogger = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8);
                            log.debug("Created File Logger: '{}'", fileLogger);
                        }
                    }
                }
            } catch (IOException e) {
                log.warn("Error: Could not create log file", e);
                localFolder = null;
            }
        }

        if (fileLogger != null) {

            // Try to log to the local perf log file:
            try {
                fileLogger.write("\n-----------------------\n" +
                        "Ended " + title +
                        ", time: " + (durationInNano / 1_000_000) + "ms");
                fileLogger.flush();
            } catch (IOException e) {
                log.warn("Error: Failed to write to log file", e);
                try {
                    fileLogger.close();
                } catch (IOException e1) {
                    log.warn("Exception : {}", e1.getMessage());
                }
                fileLogger = null;
            }

        } else {

            // Use the performance logger:
            perfLogger.debug("\n-----------------------\nEnded {}, time: {}ms\n" +
                            "-----------------------", title, (durationInNano / 1_000_000));
        }
    }

    /**
     * Stores the generated outputs Metadata onto the Preset history node.
     *
     * @param sourcePath        The Source Path this output was generated from.
     * @param generatedOutput   The Generated output with meta-data about the published outputs.
     * @param output           The Preset object which defines where to generate the output layout to.
     */
    void storeGeneratedOutputMetadata(String sourcePath, PublishOutput generatedOutput, final Preset output) {

        try {

            // A null published path is stored as "".
            String outputPath = (generatedOutput.getPublishedPath() == null ? "" : generatedOutput.getPublishedPath());
            final String outputHistoryPath = output.outputHistoryPath;

            try (ClosableResolver resolver = new ClosableResolver(getResolverFactory(), "fmdita-serviceuser")) {

                Session session = resolver.getResolver().adaptTo(Session.class);
                // The error log is stored as a UTF-8 text asset named logs.txt under the output
                // history node.
                InputStream is = new ByteArrayInputStream(generatedOutput.getErrorLog().getBytes(StandardCharsets.UTF_8));

                // separatorsToUnix keeps the JCR path valid on Windows, where Paths uses
                // backslashes.
                String logsNode = FilenameUtils.separatorsToUnix(Paths.get(outputHistoryPath, "logs.txt").toString());
                AssetManagerFacade assetManagerFacade = new AssetManagerFacade(resolver.getResolver());

                Node outputHistoryNode = session.getNode(outputHistoryPath);

                outputHistoryNode.setProperty("outputPath", outputPath);

                outputHistoryNode.setProperty("generatedTime", System.currentTimeMillis());
                outputHistoryNode.setProperty("generatedIn", generatedOutput.getGenerationTime());

                outputHistoryNode.setProperty("ditaotLogFile", logsNode);
                outputHistoryNode.setProperty("ditaotFaliure", !generatedOutput.isSuccess());

                if(StringUtils.isNotEmpty(generatedOutput.getTempFileZipRepoPath())) {
                    outputHistoryNode.setProperty("outputTempFilesZipPath", generatedOutput.getTempFileZipRepoPath());
                }

                log.info("Creating new asset for publishing log file");
                assetManagerFacade.createAsset(logsNode, is , "text/plain", true);

                String outputTitle;
                if (output.outputType == OutputType.AEMSITE) {
                    // An AEM site with a blank site name is titled after the source file name
                    // without its extension.
                    if ( output.siteName.trim().length() == 0) {
                        outputTitle = PathUtils.getNodeNameWithoutExtension(PathUtils.getNodeName(sourcePath));
                    } else {
                        outputTitle = output.siteName;
                    }
                } else if (output.outputType == OutputType.PDF) {
                    outputTitle = PathUtils.getURLWithoutQueryParams(outputPath);
                    // Overwrites the previous line's result, so the PDF title is the last segment
                    // of the raw outputPath, query string included.
                    outputTitle = PathUtils.getNodeName(outputPath);
                } else {
                    String url = PathUtils.getURLWithoutQueryParams(outputPath);
                    outputTitle = PathUtils.getNodeNameWithoutExtension(url);
                }

                outputHistoryNode.setProperty("outputTitle", outputTitle);

                session.save();

                if (log.isDebugEnabled()) {
                    log.debug(generatedOutput.getErrorLog());
                }

            }

        } catch (Exception ex) {
            String logMsg = MessageFormat.format("PublishWorkflowStep.storeGeneratedOutputMetadata(): {0}. Args: {1}",
                    ex.getMessage(), sourcePath);
            log.warn("Error: {}", logMsg, ex);
        }
    }

    HashMap<String, Object> getPropListSplit(Session session, final Preset output, MetaDataMap metaDataMap, PublishContext publishContext, OutputJobManager outputJobManager) {

        HashMap<String, Object> propList = new HashMap<>();
        // On a baseline lookup failure, the run is marked failed and an empty property map is
        // returned. The caller continues with it.
        if (publishContext.useBaseline) {

            try {
                propList = WorkflowUtils.getPropListWithBaseline(outputJobManager, log, publishContext.sourcePath, publishContext.metadataList, session, publishContext.baselineName);
            } catch (Exception e) {
                String errorMessage = "Error fetching baseline";
                log.error(errorMessage, e);
                log.error("sourcePath {}, generated output {}", metaDataMap, output);
                handleException(metaDataMap, errorMessage, e, getSlingRepository(), output);
            }

        } else {
            propList = WorkflowUtils.getPropList(outputJobManager, log, publishContext.sourcePath, publishContext.metadataList, session);
        }

        return propList;
    }

    /**
     * Clean up the records in the repository.
     *
     * @param session       The Repository session to use.
     * @param jobId         The Job ID of the records to delete.
     * @return              True if the records were deleted.
     */
    abstract public boolean cleanUp(Session session, String jobId);
}
