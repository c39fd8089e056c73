package com.adobe.fmdita.ditamaputils;

import com.adobe.aem.guides.common.TransformerProvider;
import com.adobe.fmdita.common.ClosableState;
import com.adobe.fmdita.common.MiscUtils;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.State;
import com.adobe.fmdita.ditacore.DitaDoc;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.StpConditions;
import com.adobe.fmdita.postprocess.ReferenceManagement;
import com.adobe.fmdita.profiles.ProfileCache;
import com.adobe.fmdita.service.AEMVars;
import com.adobe.fmdita.service.OutputHistory;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.fmdita.templates.TemplatesConfig;
import com.adobe.fmdita.uuid.ReferenceFactory;
import com.adobe.fmdita.uuid.concrete.JcrResource;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.common.Status;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.UUIDExistsException;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.dam.api.Asset;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Component
@Service(PublishUtils.class)
public class PublishUtils
{
    public static final String STATUS = "status";
    public static final String LOGFILE = "logfile";
    public static final String SINGLE_TOPIC_PUBLISHING_COMPLETE_EVENT = "com/adobe/fmdita/topic/publishing/complete";
    private static final Logger log = LoggerFactory.getLogger(PublishUtils.class);

    /**
     * Gets the instance.
     *
     * @return the active instance
     */
    public static PublishUtils getInstance()
    {
        // Null until the component has been activated.
        return instance;
    }

    /**
     * activate.
     *
     * @param ctx the ctx
     */
    @Activate
    protected void activate(ComponentContext ctx)
    {
        // The static instance points at the most recently activated component.
        instance = this;
    }

    /**
     * The Constant LOG.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(PublishUtils.class);

    /**
     * Starts the publish workflow for each of the given output presets.
     *
     * @param session    the session
     * @param sourcePath the source path
     * @param outputName the output names, separated by '|'
     * @throws ApplicationException the application exception
     */
    public void generateOutput(Session session, String sourcePath, String outputName) throws ApplicationException
    {

        try
        {

            // A null name list becomes empty. Decoding happens before the split, so an encoded
            // separator also divides preset names.
            outputName = (outputName == null) ? "" : URLDecoder.decode(outputName, "UTF-8");

        }
        catch (UnsupportedEncodingException e)
        {
            throw new ApplicationException("Unable to decode output names: ", e);
        }

        try
        {

            // The separator is escaped because the split pattern is a regular expression and a
            // bare '|' would match everywhere.
            String[] outputNames = MiscUtils.split(outputName, "\\|");

            for (String output : outputNames)
            {
                String namedOutputPath = sourcePath + "/jcr:content/metadata/namedoutputs/" + output;
                // A preset must exist under the map's namedoutputs node. An unknown name is logged
                // and skipped, and the other presets still run.
                if (!session.nodeExists(namedOutputPath))
                {
                    LOG.warn("The preset name {} is not valid for the dita map with path {}", output, sourcePath);
                    continue;
                }
                // Blank names, such as the one produced by an empty list, start no workflow.
                if (session != null && output.trim().length() > 0)
                {
                    // The history node is created before the workflow starts so that its path can
                    // be passed in the workflow metadata.
                    Node outputHistoryNode = outputHistory.generateOutputHistoryNode(sourcePath, new State(session)).getJcrNode();
                    Preset.populateHistoryNode(outputHistoryNode, sourcePath, output, true);
                    try
                    {
                        WorkflowSession wfSession = workflowService.getWorkflowSession(session);
                        WorkflowModel wfModel = wfSession.getModel(aemVars.getWorkflowModel("/models/publishditamap"));

                        WorkflowData wfData = wfSession.newWorkflowData("JCR_PATH", sourcePath);
                        wfData.getMetaDataMap().put("operation", "GENERATEOUTPUT");
                        wfData.getMetaDataMap().put("outputName", output);
                        wfData.getMetaDataMap().put("outputHistoryPath", outputHistoryNode.getPath());
                        wfSession.startWorkflow(wfModel, wfData);

                    } catch (WorkflowException | RepositoryException e)
                    {

                        // If the workflow cannot start, the history node is removed so no history
                        // entry remains for a run that never began. The error is not rethrown, so
                        // the next preset is still attempted.
                        try
                        {
                            outputHistoryNode.remove();
                            session.save();
                        } catch (RepositoryException e1)
                        {
                            LOG.warn("Error: Unable to delete outputHistory node", e1);
                        }

                    }
                }
            }
        }
        catch (Exception e)    // NOSONAR
        {

            // Any other failure stops the remaining presets and is rethrown wrapped.
            LOG.warn("Error: Error in generating output");
            throw new ApplicationException("Error in generating output", e);
        }

    }

    /**
     * Gets the event instance.
     *
     * @param properties the properties
     * @return the event instance
     */
    private static Event getEventInstance(Map<String, String> properties)
    {
        return new Event(SINGLE_TOPIC_PUBLISHING_COMPLETE_EVENT, properties);
    }

    /**
     * Creates the default condition ditaval from stp conditions.
     *
     * @param conditions the conditions
     * @return the input stream
     */
    public InputStream createConditionPresetDitavalFromStpConditions(List<StpConditions> conditions)
    {
        // Builds a ditaval document in memory. On any failure it logs and returns null, so callers
        // must handle null.
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder dbfBuilder = dbf.newDocumentBuilder();

            Document doc = dbfBuilder.newDocument();

            Element rootElement = doc.createElement("val");
            doc.appendChild(rootElement);

            // This first prop has no att or val, so it excludes by default. Each condition
            // appended after it sets its own action. An empty list yields only this default
            // exclude.
            Element defaultPropElement = doc.createElement("prop");
            defaultPropElement.setAttribute("action", "exclude");

            rootElement.appendChild(defaultPropElement);

            for (StpConditions condition : conditions)
            {
                Element propElement = doc.createElement("prop");
                propElement.setAttribute("val", condition.getValue());
                propElement.setAttribute("action", condition.getAction());
                propElement.setAttribute("att", condition.getAtttribute());
                rootElement.appendChild(propElement);

            }

            Transformer tf = TransformerProvider.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            Source xmlSource = new DOMSource(doc);

            Result outputTarget = new StreamResult(outputStream);
            tf.transform(xmlSource, outputTarget);

            // The whole serialized document is held in memory and returned as a fresh stream.
            return new ByteArrayInputStream(outputStream.toByteArray());
        } catch (Exception e)
        {
            log.error("Failed to create condition preset ditaval from STP conditions {}", e.getMessage());
        }
        return null;
    }

    /**
     * Sends the single topic publishing complete event.
     * 
     * @param session      the session
     * @param output       the preset
     * @param generationId the generation id
     */
    public void emitEventForSTP(Session session, Preset output, String generationId)
    {
        log.info("Sending publishing complete event for Single topic publishing name {}", output.outputName);
        // The history node is found by generation id, for example "abc" gives
        // /var/dxml/metadata/outputHistory/abc.
        String outputHistoryPath = FilenameUtils.concat("/var/dxml/metadata/outputHistory", generationId);
        Map<String, String> properties = new HashMap<>();
        // The event is always sent. If the node has no outputStatus or the read fails, the
        // properties stay empty and only the topic identifies the event.
        try
        {
            Node node = session.getNode(outputHistoryPath);
            if (node.hasProperty("outputStatus"))
            {
                String status = node.getProperty("outputStatus").getString();
                properties = collectDataForStpGeneration(node, status);
                // The id and code are added after the collected data, so they overwrite any
                // same-named entries.
                properties.put("generationId", generationId);
                properties.put("code", "200");
            }

        } catch (RepositoryException e)
        {
            log.error("PublishWorkflowStep - Failed to send event for single topic publishing of outputName: {}", output.getOutputName());
        }
        Event singleTopicPublishingCompleteEvent = PublishUtils.getEventInstance(properties);
        ReferenceManagement.eventAdmin.sendEvent(singleTopicPublishingCompleteEvent);
    }

    /**
     * Maps the history node's state to event properties. The status starts as EXECUTING and is
     * changed only by the cases below.
     */
    public Map<String, String> collectDataForStpGeneration(Node node, String status) throws RepositoryException
    {
        Map<String, String> properties;
        properties = new HashMap<>();
        properties.put(STATUS, Status.EXECUTING.toString());
        // A Finished run without the ditaotFaliure flag, or with a value other than true or false,
        // stays EXECUTING.
        if ("Finished".equals(status))
        {
            if (node.hasProperty("ditaotFaliure") && "false".equalsIgnoreCase(node.getProperty("ditaotFaliure").getString()))
            {
                properties.put(STATUS, Status.SUCCESS.toString());
            }
            else if (node.hasProperty("ditaotFaliure") && "true".equalsIgnoreCase(node.getProperty("ditaotFaliure").getString()))
            {
                properties.put(STATUS, Status.FAILED.toString());
            }
        }
        // Cancelled is checked separately and sets CANCELLED whatever the failure flag holds.
        if ("Cancelled".equals(status))
        {
            properties.put(STATUS, Status.CANCELLED.toString());
        }
        // The remaining properties are copied only when present, so consumers must handle missing
        // keys.
        if (node.hasProperty("ditaotLogFile"))
        {
            properties.put(LOGFILE, node.getProperty("ditaotLogFile").getString());
        }
        if (node.hasProperty("outputName"))
        {
            properties.put("outputName", node.getProperty("outputName").getString());
        }
        if (node.hasProperty("initiator"))
        {
            properties.put("initiator", node.getProperty("initiator").getString());
        }
        if (node.hasProperty("generatedTime"))
        {
            // generatedTime is read as a long and sent as its decimal string.
            properties.put("generatedTime", String.valueOf(node.getProperty("generatedTime").getLong()));
        }
        if (node.hasProperty("outputPath"))
        {
            properties.put("outputPath", node.getProperty("outputPath").getString());
        }
        return properties;
    }

    /**
     * Create the original rendition with the given resource, stream and mime type.
     *
     * @param resource    The resource to which the rendition is to be added.
     * @param stream      The stream of the original rendition.
     * @param contentType The mime type of the rendition.
     *
     * @throws Exception Throws exception.
     */
    public void createOriginalRenditionFromStream(Resource resource, InputStream stream, String contentType) throws Exception
    {
        // A revision is created before the original rendition is replaced, so the previous content
        // is kept as a version.
        Asset asset = resource.adaptTo(Asset.class);
        asset.createRevision("", "");
        asset.addRendition("original", stream, contentType);
    }

    /**
     * Creates a map in a new dummy folder next to the topic that references the root map and the topic.
     *
     * @param src              the topic path
     * @param rootMapPath      the root map path
     * @param session          the session
     * @param resourceResolver the resource resolver
     * @return the path of the created map
     * @throws ApplicationException
     * @throws IllegalStateException
     * @throws UUIDExistsException
     */
    public String wrapTopicInMap(String src, String rootMapPath, Session session, ResourceResolver resourceResolver)
            throws ApplicationException, IllegalStateException, UUIDExistsException
    {
        try
        {
            // A random folder name keeps concurrent wraps of the same topic from colliding.
            String dummyFolder = new StringBuilder("dummy-").append(UUID.randomUUID()).toString();
            NodeUtils.CreateFolder(session, PathUtils.getNodeParentPath(src), dummyFolder, true);
            String name = PathUtils.getNodeName(src);
            // The title is the text before the first dot, for example "a.b.dita" gives title "a"
            // and map "a.ditamap".
            String title = name.split("\\.")[0];
            name = new StringBuilder(title).append(".ditamap").toString();
            String parentPath = new StringBuilder(PathUtils.getNodeParentPath(src)).append("/").append(dummyFolder).toString();
            String templateMapPath = new StringBuilder(TemplatesConfig.getMapLocation()).append("/map.ditamap").toString();
            String mapPath = mapTemplateInitialiser.createMapWithDependencies(name, title, parentPath, templateMapPath, resourceResolver);
            // The root map path is made relative to the new folder, because hrefs in the map
            // resolve from the map's own location.
            String relativeRootMapPath = PathUtils.getRelativePath(parentPath, rootMapPath);
            DitaDoc ditadoc = new DitaDoc(session.getNode(mapPath));
            Document document = ditadoc.getDocument();
            // The template map is expected to have a map root, and item 0 is that element.
            NodeList nodeList = (NodeList) ditadoc.query("map", XPathConstants.NODESET);
            org.w3c.dom.Node mapNode = nodeList.item(0);
            // The root map is referenced as resource-only with toc off, so its keys are available
            // while it adds nothing to the output structure.
            Element mapRefElem = document.createElement("mapref");
            mapRefElem.setAttribute("href", relativeRootMapPath);
            mapRefElem.setAttribute("toc", "no");
            mapRefElem.setAttribute("processing-role", "resource-only");
            mapRefElem.setAttribute("type", "map");
            Element topicRefElem = document.createElement("topicref");
            // The map sits one folder below the topic's parent, so "../" plus the topic name
            // points back at the topic.
            topicRefElem.setAttribute("href", new StringBuilder("../").append(PathUtils.getNodeName(src)).toString());
            topicRefElem.setAttribute("format", "dita");
            topicRefElem.setAttribute("toc", "no");
            topicRefElem.setAttribute("type", "topic");
            // The mapref is appended before the topicref, so the root map precedes the topic in
            // document order.
            mapNode.appendChild(mapRefElem);
            mapNode.appendChild(topicRefElem);
            JcrResource resource = null;
            ResourceFactory rf = ResourceFactory.getInstance(session);
            resource = ReferenceFactory.getInstance().getReference(null, mapPath).accept(rf);
            // The edited document is written back through the reference layer, then saved with the
            // new folder.
            resource.writeStreamToResource(ditadoc.serialize());    // NOSONAR
            session.save();
            return mapPath;
        }catch(IllegalStateException e) {
            throw e;
        }catch(UUIDExistsException e) {
            throw e;
        }
        catch (Exception e)
        {
            throw new ApplicationException( new StringBuilder("Failed to wrap topic in map ").append(e.getMessage()).toString(),e);
        }
    }

    /**
     * Checks if the document has a key based local reference.
     *
     * @param src     the document path
     * @param session the session
     * @return true if a key based reference is found
     * @throws RepositoryException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public Boolean ifDummyMapWrapRequired(String src, Session session) throws RepositoryException, ParserConfigurationException, SAXException,
            IOException
    {
        Node docNode = session.getNode(src);
        ProfileCache cache = new ProfileCache();
        DitaDoc ditaDoc = new DitaDoc(docNode, cache);
        // A reference with no scope attribute gives an empty value, so it counts as local.
        List<com.adobe.fmdita.ditacore.Reference> references = ditaDoc.getReferences((e) -> !e.getAttribute("scope").equals("peer") && !e.getAttribute("scope").equals("external"),
                false);
        for (com.adobe.fmdita.ditacore.Reference ref : references)
        {
            if (ref.isKeyBased())
            {
                // The first key-based reference is enough.
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the DITA-OT PDF preset for a topic.
     *
     * @param filePath        the topic path
     * @param customTransType the custom transformation name
     * @param commandLineArgs the DITA-OT command line arguments
     * @return the preset
     */
    public Preset getTopicPdfOutputPreset(String filePath, String customTransType, String commandLineArgs)
    {
        // A fixed PDF preset rendered by DITA-OT into the temporary topic PDF folder, named after
        // the topic without its extension.
        Preset output = new Preset();
        String name = PathUtils.getNodeName(filePath);
        String title = PathUtils.stripFileExtension(name);
        output.outputName = "pdf";
        output.outputType = OutputType.PDF;
        output.targetPath = "/var/dxml/temp-topic-pdfs";
        output.customTransName = customTransType;
        output.pdfGenerator = "ditaot";
        output.fileName = title;
        output.ditaOtCmdArgs = commandLineArgs;
        return output;
    }

    /**
     * Checks if an output job for the same preset and dita map is running.
     *
     * @param path       the map path
     * @param outputName the preset name
     * @return true if such a job is running
     */
    public synchronized boolean checkIfSamePresetOutputGenerationIsRunning(String path, String outputName)
    {
        Collection<OutputJob> runningJobs = outputJobManager.getAllJobs();
        for (OutputJob outputJob : runningJobs)
        {
            // Finished, cancelled or failed jobs and jobs without a preset never block a new run.
            if ((outputJob.isDone() || outputJob.isCancelled() || outputJob.isFailed()) || (outputJob.getPreset() == null))
            {
                continue;
            }
            // The map is matched by containment, not equality, and the preset is matched by exact
            // name.
            if (outputJob.getMap().contains(path) && outputName.equals(outputJob.getPreset().outputName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an output history node for a topic under the temporary topic PDF folder.
     *
     * @param filePath the topic path
     * @return the path of the created node
     * @throws RepositoryException
     */
    @SneakyThrows
    public String createOutputHistoryNodeForTopic(String filePath) throws RepositoryException
    {
        // A service-user session is opened and closed by try-with-resources. The node is saved
        // before return, so the path stays valid after the session ends.
        try (ClosableState loggedInState = new ClosableState("fmdita-serviceuser", repository, null))
        {

            Session session = loggedInState.getSession();
            // The name is the file name without its extension, plus "_" and a UUID, so repeated
            // requests for one topic never clash.
            String outputHistoryNodeName = new StringBuilder(PathUtils.getNodeNameWithoutExtension(filePath)).append("_").append(UUID.randomUUID()).toString();
            String outputHistoryPath = new StringBuilder("/var/dxml/temp-topic-pdfs/").append(outputHistoryNodeName).toString();
            Node topicOutputFolder;
            Node outputHistoryNode;
            // Creates the folder only if it is missing, so repeated calls are harmless.
            JcrUtil.createPath("/var/dxml/temp-topic-pdfs", "sling:OrderedFolder", session);
            topicOutputFolder = session.getNode("/var/dxml/temp-topic-pdfs");
            outputHistoryNode = topicOutputFolder.addNode(outputHistoryNodeName, "nt:unstructured");
            outputHistoryNode.setProperty("jcr:created", Calendar.getInstance());
            session.save();
            return outputHistoryPath;
        }
    }

    /**
     * Check in progress cloud publishing job for map and preset.
     *
     * @param mapPath      the map path
     * @param outputPreset the output preset
     * @return true, if successful
     */
    public boolean checkInProgressCloudPublishingJobForMapAndPreset(String mapPath, String outputPreset)
    {

        try
        {
            // Queued and active jobs are combined. A limit of -1 returns every match.
            final Collection<Job> jobs = jobManager.findJobs(JobManager.QueryType.QUEUED, "com/adobe/guides/publish/microservice", -1L, new Map[] {});
            jobs.addAll(jobManager.findJobs(JobManager.QueryType.ACTIVE, "com/adobe/guides/publish/microservice", -1L, new Map[] {}));

            for (Job job : jobs)
            {
                if (mapPath.equals(job.getProperty("mapAbsName", String.class)) && outputPreset.equals(job.getProperty("outputName", String.class)))
                {
                    return true;

                }
            }

        } catch (Exception e)
        {
            // A failed lookup counts as no running job, so publishing is never blocked by an error
            // here.
            log.warn("Error in checking running cloud publishing jobs. Will not stop the user from running new jobs");
        }

        return false;

    }

    /**
     * Checks if cloud publishing is enabled for the given Map/Topic and Preset
     *
     * @param mapPath
     * @param preset
     * @return true if publish microservice is enabled
     */
    public boolean isPublishMicroserviceEnabled(String mapPath, Preset preset, boolean isNativePublishing)
    {
        try
        {
            // Native PDF publishing depends only on its own switch and is decided before the
            // general switch is checked.
            if (isNativePublishing)
            {
                return publishWorkflowConfiguration.usePublishMicroServiceForNativePdf();
            }

            if (!publishWorkflowConfiguration.usePublishMicroService())
            {
                return false;
            }

            // Outputs generated with FMPS do not use the publish microservice
            if (shouldGenerateUsingFmps(mapPath, preset))
            {
                return false;
            }

            // Enabled only when the preset's output type is in the supported list.
            for (final OutputType type : publishWorkflowConfiguration.getMicroServiceSupportedOutputs())
            {
                if (preset.outputType == type)
                {
                    return true;
                }
            }
        } catch (Exception e)
        {
            // Errors count as disabled.
            log.error("Error in determining if we should use the new cloud publishing", e);
        }

        return false;
    }

    /**
     * Checks if the generation should use fmps
     *
     * @param sourcePath
     * @param preset
     * @return
     */
    public boolean shouldGenerateUsingFmps(String sourcePath, final Preset preset)
    {
        // Any FMPS generator, or a .fm or .book source, selects FMPS. The three generator fields
        // must be non-null here.
        if (preset.pdfGenerator.equals("fmps") || preset.responsiveGenerator.equals("fmps") || preset.epubGenerator.equals("fmps")
                || sourcePath.endsWith(".fm") || sourcePath.endsWith(".book"))
        {
            return true;
        }

        return false;
    }

    /**
     * Bind workflow service.
     *
     * @param workflowService the workflow service
     */
    protected void bindWorkflowService(WorkflowService workflowService)
    {
        this.workflowService = workflowService;
    }

    /**
     * Un bind workflow service.
     *
     * @param workflowService the workflow service
     */
    protected void unbindWorkflowService(WorkflowService workflowService)
    {
        // The field is cleared only if it still holds the departing service, so a late unbind of
        // an old instance does not drop a newly bound one.
        if (this.workflowService == workflowService)
        {
            this.workflowService = null;
        }
    }

    /**
     * Bind output job manager.
     *
     * @param outputJobManager the output job manager
     */
    protected void bindOutputJobManager(OutputJobManager outputJobManager)
    {
        this.outputJobManager = outputJobManager;
    }

    /**
     * Unbind output job manager.
     *
     * @param outputJobManager the output job manager
     */
    protected void unbindOutputJobManager(OutputJobManager outputJobManager)
    {
        if (this.outputJobManager == outputJobManager)
        {
            this.outputJobManager = null;
        }
    }

    /**
     * Bind job manager.
     *
     * @param jobManager the job manager
     */
    protected void bindJobManager(JobManager jobManager)
    {
        this.jobManager = jobManager;
    }

    /**
     * Unbind job manager.
     *
     * @param jobManager the job manager
     */
    protected void unbindJobManager(JobManager jobManager)
    {
        if (this.jobManager == jobManager)
        {
            this.jobManager = null;
        }
    }

    /**
     * Bind aem vars.
     *
     * @param aemvars the aemvars
     */
    protected void bindAemVars(AEMVars aemvars)
    {
        this.aemVars = aemvars;
    }

    /**
     * Unbind aem vars.
     *
     * @param aemvars the aemvars
     */
    protected void unbindAemVars(AEMVars aemvars)
    {
        if (this.aemVars == aemvars)
        {
            this.aemVars = null;
        }
    }

    /**
     * Bind publish workflow configuration.
     *
     * @param publishWorkflowConfiguration the publish workflow configuration
     */
    protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration)
    {
        this.publishWorkflowConfiguration = publishWorkflowConfiguration;
    }

    /**
     * Unbind publish workflow configuration.
     *
     * @param publishWorkflowConfiguration the publish workflow configuration
     */
    protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration)
    {
        if (this.publishWorkflowConfiguration == publishWorkflowConfiguration)
        {
            this.publishWorkflowConfiguration = null;
        }
    }

    /**
     * Bind repository.
     *
     * @param repository the repository
     */
    protected void bindRepository(SlingRepository repository)
    {
        this.repository = repository;
    }

    /**
     * Unbind repository.
     *
     * @param repository the repository
     */
    protected void unbindRepository(SlingRepository repository)
    {
        if (this.repository == repository)
        {
            this.repository = null;
        }
    }

    /**
     * Bind output history.
     *
     * @param outputHistory the output history
     */
    protected void bindOutputHistory(OutputHistory outputHistory)
    {
        this.outputHistory = outputHistory;
    }

    /**
     * Unbind output history.
     *
     * @param outputHistory the output history
     */
    protected void unbindOutputHistory(OutputHistory outputHistory)
    {
        if (this.outputHistory == outputHistory)
        {
            this.outputHistory = null;
        }
    }

    /**
     * Bind map template initialiser.
     *
     * @param mapTemplateInitialiser the map template initialiser
     */
    protected void bindMapTemplateInitialiser(MapTemplateInitialiser mapTemplateInitialiser)
    {
        this.mapTemplateInitialiser = mapTemplateInitialiser;
    }

    /**
     * Unbind map template initialiser.
     *
     * @param mapTemplateInitialiser the map template initialiser
     */
    protected void unbindMapTemplateInitialiser(MapTemplateInitialiser mapTemplateInitialiser)
    {
        if (this.mapTemplateInitialiser == mapTemplateInitialiser)
        {
            this.mapTemplateInitialiser = null;
        }
    }

    /** The instance */
    private static PublishUtils instance = null;

    /** The workflow service */
    @Reference
    private WorkflowService workflowService;

    /** The output job manager */
    @Reference
    private OutputJobManager outputJobManager;

    @Reference
    private JobManager jobManager;

    @Reference
    AEMVars aemVars;

    @Reference
    PublishWorkflowConfiguration publishWorkflowConfiguration;

    /** The repository */
    @Reference
    protected SlingRepository repository;

    /** The gson */
    public static Gson gson = new Gson();

    @Reference
    OutputHistory outputHistory;

    @Reference
    MapTemplateInitialiser mapTemplateInitialiser;

}
