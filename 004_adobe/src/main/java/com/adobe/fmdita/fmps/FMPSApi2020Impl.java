/*
 * Drives a remote FMPS server through its v16 REST API. It reads the login mode, logs in for an
 * access token, uploads optional STS and ditaval files from the repository, and creates a task
 * from the task data. It then schedules the task, polls for a run id and a resolved status, and
 * finally fetches the run logs. The steps share state through instance fields: login sets
 * accessToken, which the task, upload, queue, preset and log calls send; the uploads set stsId and
 * ditavalId, which go into the task configuration; and run sets runId, which the log calls reuse.
 * So on one instance, createFMPSTask must come before runtask, and runtask before getfmpsError.
 */
package com.adobe.fmdita.fmps;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.HttpUpload;
import com.adobe.fmdita.common.HttpUtil;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.common.TimeDuration;
import com.adobe.fmdita.output.FMPSTaskData;
import com.adobe.fmdita.service.Job;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.guides.core.exception.JobCancelledException;
import com.day.cq.dam.api.Asset;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation is for FMPS version 2020 and above
 */
public class FMPSApi2020Impl extends AbstractFMPSApi {

    protected static final Logger log = LoggerFactory.getLogger(FMPSApi2020Impl.class);
    /**
     * Id returned by the STS upload; it is read by putOtherOutConfig when the task configuration
     * is built.
     */
    private String stsId;
    /**
     * Id returned by the ditaval upload; it is read by putOtherOutConfig alongside stsId.
     */
    private String ditavalId;
    /**
     * Run id set by run; getfmpsError and isRunLogReady use it to address the run's logs.
     */
    private String runId;
    /**
     * Last segment of the auth URL, /v16/auth/{authEndPoint}; init switches it to "ldap" when the
     * server reports LDAP auth.
     */
    private String authEndPoint = "login";
    private String taskName;
    /**
     * Token set by login and sent as X-Access-Token. Being transient, it is left out of Java
     * serialization.
     */
    private transient String accessToken;
    private ResourceResolverFactory factory;

    //wait time for logs to be ready time in seconds
    long logWaitTime = 60*60; // wait for sixty minute for the logs to be ready
    /**
     * getRunStatus keeps polling until the run status equals one of these two values exactly.
     */
    static final List<String> RESOLVED_STATUS = Arrays.asList("COMPLETED", "KILLED");
    /**
     * Pause of 4000 ms between polls in run, getRunStatus and isRunLogReady.
     */
    static final long WAIT_BEFORE_NEXT_REQUEST = 1000*4; // we will check status of run status after this time
    /**
     * Property on the metadata node that holds the log wait time in seconds.
     */
    public static final String LOG_WAIT_PROP = "waitForLog";
    HttpUtil httpUtil = new HttpUtil();

    /**
     * details supplies the URLs, credentials and timeouts; factory opens the service-user
     * resolvers used for repository reads.
     */
    public FMPSApi2020Impl(FMPSDetails details, ResourceResolverFactory factory) {
        super(details);
        this.factory = factory;
    }

    /**
     * Loads the log wait time from the repository, or seeds the repository with the current value
     * (3600 s by default) when the property is absent, so the value can be changed later without
     * code.
     */
    void initMetaData(Session session) {
        // check logwait time
        try {
            // The last argument turns off auto-save, so a newly created node is persisted only by
            // the save in the else branch.
            Node fmpsNode = JcrUtils.getOrCreateByPath("/var/dxml/metadata/fmps", "sling:OrderedFolder", NodeType.NT_UNSTRUCTURED, session, false);
            if (fmpsNode.hasProperty(LOG_WAIT_PROP)) {
                // The current logWaitTime is passed as the fallback if the stored value cannot be
                // read as a long.
                logWaitTime = NodeUtils.getLongProperty(fmpsNode, LOG_WAIT_PROP, logWaitTime);
            } else {
                NodeUtils.setNodeProperty(fmpsNode, LOG_WAIT_PROP, logWaitTime);
                session.save();
            }
        } catch (RepositoryException e) {
          // A repository failure is only logged, and logWaitTime keeps its current value.
          log.error("Error processing FMPS metadata {}", e.getMessage());
          log.debug("Error processing FMPS metadata ", e);
        }
    }

    /**
     * Ping and get info on fmps server setup
     *
     */
    void init() throws IOException, JSONException {
        // Asks /v16/connParams, without a token, how the server authenticates. Only the exact
        // value "LDAP" changes the endpoint; a missing serverAuth gives "" from optString and
        // leaves it as it was.
        log.info("Getting connection information for FMPS {}", details.getDomain());
        checkConfig();
        String responseData = httpUtil.get(getApiUrl("/v16/connParams"), new HashMap<>());
        JSONObject connParam = new JSONObject(responseData);
        String auth = connParam.optString("serverAuth");
        if ("LDAP".equals(auth)) {
            authEndPoint = "ldap";
        }
        log.info("Authorization endpoint to be used {}", authEndPoint);

    }

    /**
     * Runs the full setup in a fixed order: check config, read the auth mode, load metadata, log
     * in for the token, upload STS and ditaval (which need the token), build the task object, then
     * post it. It returns the new task's _id. JSON, login and IO errors are logged and yield null,
     * while the unchecked FMPSException from login or the uploads propagates to the caller.
     */
    @Override
    public String createFMPSTask(FMPSTaskData taskData) throws IOException {
        // The service-user resolver is closed automatically when the try block ends, including on
        // the early return.
        try (ClosableResolver closableResolver = new ClosableResolver(factory,
            "fmdita-serviceuser")) {
            ResourceResolver resolver = closableResolver.getResolver();
            log.info("Creating FMPS task for {}", taskData.getSourceFile());
            checkConfig();
            init();
            initMetaData(resolver.adaptTo(Session.class));
            login();
            uploadSTS(taskData.getRoboSettingsFile(), taskData.getSourceFile(), resolver, taskData.getFmpsPreset());
            uploadDitaval(taskData.getDitaValPath(), taskData.getSourceFile(), resolver, taskData.getFmpsPreset());
            JSONObject taskObject = getTaskObject(taskData);
            log.debug("FMPS 2020 or above task object {} ", taskObject);
            // The task name is kept so that getfmpsError and isRunLogReady can name the task in
            // their logs.
            setTaskName(taskObject.getString("Name"));
            log.info("Task name to be sent for creation: {}", getTaskName());
            String responseData = httpUtil.post(getApiUrl("/v16/tasks"), taskObject, getTokenHeader());
            JSONObject data = new JSONObject(responseData);
            return data.getString("_id");
        } catch (JSONException | LoginException | IOException e) {
            log.error("Error creating FMPS task {}", e.getMessage());
            log.debug("Error creating FMPS task ", e);
        }
        return null;
    }

    /**
     * Posts the user name and password to /v16/auth/login or /v16/auth/ldap. An IOException
     * becomes an unchecked FMPSException, which stops createFMPSTask and getPresets.
     */
    void login() {
        log.info("Initiating login request for FMPS {}", details.getDomain());
        try {
            String responseData = httpUtil.post(getApiUrl("/v16/auth/" + getAuthEndPoint()), details.getUserName(),
                details.getPassword(), new JSONObject());
            // The token arrives as a JSON string; strip removes surrounding double quotes, so
            // "\"abc\"" becomes abc.
            accessToken = StringUtils.strip(responseData, "\"");
            log.info("Logged in succesfully");
        } catch (IOException e) {
            String msg = "Failed logging in to FMPS server";
            log.error("{}: {}", msg, e.getMessage());
            log.debug("{}", msg, e);
            throw new FMPSException(msg);
        }
    }

    /**
     * @param stsFile String path to sts file
     * @return stsId returned from FMPS
     */
    String uploadSTS(String stsFile, String sourceFile, ResourceResolver resolver, String fmpsPreset) throws JSONException {
        try {
            // The upload is skipped when no STS path is given or a named preset is chosen;
            // putPresetName then sends presetid instead of the Custom preset. The method returns
            // null here and leaves stsId unchanged.
            if (StringUtils.isBlank(stsFile) || StringUtils.isNotBlank(fmpsPreset)) {
                return null;
            }
            log.info("Uploading STS file for {} : {}", sourceFile, stsFile);
            // Returns null when the path is neither a DAM asset nor an nt:file, and that null is
            // passed on to uploadFile.
            InputStream inputStream = getStreamFromResource(stsFile, resolver);
            this.stsId = uploadFile(stsFile, "/v16/presets/sts/upload", inputStream);
            log.info("Uploaded STS file {} successfully with stsid: {}", stsFile, stsId);
        } catch (IOException e) {
            String msg = "Failed in uploading sts to FMPS";
            log.error("{}- {}", msg, e.getMessage());
            log.debug("{}", msg, e);
            throw new FMPSException(msg);
        }
        catch(RepositoryException e)
        {
            String msg = "Failed in uploading sts to FMPS";
            log.error("{} - {}", msg, e.getMessage());
            log.debug("{}", msg, e);
            throw new FMPSException(msg);
        }
        return stsId;
    }

    /**
     * @param ditavalFile path to a ditaval file
     * @return ditvalid from FMPS that was created for the uploaded ditaval file
     */
    String uploadDitaval(String ditavalFile, String sourceFile, ResourceResolver resolver, String fmpsPreset) throws JSONException
    {
        try {
            // Same skip rule as uploadSTS: a blank path or a named preset means nothing is
            // uploaded and null is returned.
            if (StringUtils.isBlank(ditavalFile) || StringUtils.isNotBlank(fmpsPreset)) {
                return null;
            }
            log.info("Uploading Ditaval file for {} : {}", sourceFile, ditavalFile);
            InputStream inputStream = getStreamFromResource(ditavalFile, resolver);
            this.ditavalId = uploadFile(ditavalFile, "/v16/presets/ditaval/upload", inputStream);
            log.info("Uploaded Ditaval file successfully for {} : {}", sourceFile, ditavalFile);
        } catch (IOException e) {
            String msg = "Failed in uploading Ditaval to FMPS";
            log.error("{} - {}", msg, e.getMessage());
            log.debug("{}", msg, e);
            throw new FMPSException(msg);
        }
        catch(RepositoryException e)
        {
            String msg = "Failed in uploading Ditaval to FMPS";
            log.error("{} - {}", msg, e.getMessage());
            log.debug("{}", msg, e);
            throw new FMPSException(msg);
        }
        return ditavalId;
    }

    /**
     * The DAM asset check comes first, so a path that passes both checks is read as an asset's
     * original rendition rather than as a plain file.
     */
    private InputStream getStreamFromResource(String resPath, ResourceResolver resolver) throws RepositoryException
    {
        if(NodeUtils.isNodeDamAsset(resPath,resolver))
        {
            log.debug("processing input to upload for FMPS as a dam asset stream");
            return getStreamFromResourceFileAsset(resPath, resolver);
        }
        else if(NodeUtils.isNodeNTFile(resPath,resolver))
        {
            log.debug("processing input to upload for FMPS as a nt file");
            return getStreamFromResourceFile(resPath, resolver);
        }
        else{
            log.warn("either the source is not present or it is not a nt file or dam asset type {} ", resPath);
            return null;
        }
    }

    /**
     * Reads the binary from jcr:content/jcr:data of the resolved node. It returns null when the
     * node or its jcr:content child is absent.
     */
    private InputStream getStreamFromResourceFile(String resPath, ResourceResolver resolver) throws RepositoryException
    {
            Node node = resolver.resolve(resPath).adaptTo(Node.class);
            if (node != null && node.hasNode(JcrConstants.JCR_CONTENT)) {
                Node jcrContent = node.getNode(JcrConstants.JCR_CONTENT);
                return jcrContent.getProperty(JcrConstants.JCR_DATA).getBinary().getStream();
            } else {
                log.warn("either the node is null or it does not have jcr content node returning null stream");
                return null;
            }
    }

    /**
     * Returns the stream of the asset's original rendition, adapted from its Resource.
     */
    private InputStream getStreamFromResourceFileAsset(String resPath, ResourceResolver resolver)
    {
        Resource resource = resolver.getResource(resPath);
        Asset asset = resource.adaptTo(Asset.class);
        Resource original = asset.getOriginal();
        return original.adaptTo(InputStream.class);
    }

    /**
     * Sends a multipart upload with a single "file" part, carrying the token header, and returns
     * the _id from the JSON response. The part name is the last path segment, so
     * "/content/dam/x/a.sts" is sent as a.sts.
     */
    String uploadFile(String filePath, String endPoint, InputStream inputStream) throws IOException, JSONException {
        HttpUpload upload = new HttpUpload(getApiUrl(endPoint), StandardCharsets.UTF_8.toString(), getTokenHeader())
                .addFilePart("file", FilenameUtils.getName(filePath), inputStream);
        String response = upload.finish();
        JSONObject resp = new JSONObject(response);
        return resp.getString("_id");
    }

    /**
     * Root element for PDF as an object.
     */
    @Override
    protected JSONObject putPdfConfig(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
        // The PDF output gets the same FM_PDFConfiguration block as the other outputs.
        return putOtherOutConfig(taskData, configuration);
    }

    /**
     * PublishedFileName is added only for a non-blank PDF file name, so the key is otherwise
     * absent.
     */
    @Override
    protected JSONObject putOutputFileName(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
        if (!StringUtils.isBlank(taskData.getPdfFileName())) {
            configuration.put("PublishedFileName", taskData.getPdfFileName());
        }
        return configuration;
    }

    /**
     * BaselineName is optional, but UseBaseline is always written as the string YES or NO.
     */
    @Override
    protected JSONObject putOutputBaseLiName(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
            if (!StringUtils.isBlank(taskData.getBaseLineName())) {
                configuration.put("BaselineName", taskData.getBaseLineName());
            }
            configuration.put("UseBaseline", taskData.isUseBaseline() ? "YES" : "NO");
            return configuration;
    }

    /**
     * Builds FM_PDFConfiguration from the ids kept by the uploads, through putPropIfNotEmpty. The
     * put replaces any FM_PDFConfiguration already on the configuration.
     */
    @Override
    protected JSONObject putOtherOutConfig(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
        JSONObject fmPdfConfig = new JSONObject();
        putPropIfNotEmpty(fmPdfConfig, "stsfileid", stsId);
        putPropIfNotEmpty(fmPdfConfig, "ditavalid", ditavalId);
        configuration.put("FM_PDFConfiguration", fmPdfConfig);
        return configuration;
        }


        /**
         * Maps the source path through UuidUtils using a service-user session. On any exception it
         * logs at info and returns the given filename, which callers pass as the source path
         * itself.
         */
        public String convertUuidToPath(FMPSTaskData taskData, String filename)
        {
            try (ClosableResolver closableResolver = new ClosableResolver(factory,
                "fmdita-serviceuser")) {
                ResourceResolver resolver = closableResolver.getResolver();
                String sourceFile = taskData.getSourceFile();
                String sourceAfterPuuid = UuidUtils.getUUIDWithExtension(sourceFile, resolver.adaptTo(Session.class));
                log.debug("changed file name {} ", sourceAfterPuuid);
                return sourceAfterPuuid;
            } catch (Exception e) {
                log.info("Error: in setting guid file name for FMPS",e) ;
                return filename;
            }
        }


    /**
     * InputFile is converted only when the environment is UUID-based and the baseline is used;
     * otherwise the raw source path is sent.
     */
    @Override
    protected JSONObject putInputFileName(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
        String filename = null;
        if(Environment.isUUID() && taskData.isUseBaseline())
        {
                filename = convertUuidToPath(taskData, taskData.getSourceFile());
                configuration.put("InputFile", filename);
        }
        else {
            configuration.put("InputFile", taskData.getSourceFile());
        }
        return configuration;
    }

    /**
     * for a task id run the task and get the status -> success or failure.
     * API done to run a task [/v16/queue/scheduleTask/5e9db909aea7b72ab0439fa8]
     * This will put a task in a queue for FMPS server to process and after this
     * an API call is done to get the status of the lastrunguid [/v16/queue/task/lastrunguid/1edc7c39-a8c2-3e75-d64b-0fb705f37cd1]
     * and this API call returns a runId which can be used to get the status of a run.
     *
     * @param taskId id of the task
     * @param job    output job to check for cancellation request
     * @return 0 on success, -1 on failure or interruption
     */
    @Override
    public int runtask(String taskId, Job job) throws IOException, JSONException, TimeoutException {
        // Scheduling posts an empty JSON body, then the returned run guid is turned into a run id,
        // which is polled to a result. An interrupt restores the thread flag and returns -1, while
        // timeouts and IO errors propagate.
        try {
            log.info("Scheduling FMPS task {}", taskId);
            checkConfig();
            String taskScheduleUrl = getApiUrl("/v16/queue/scheduleTask/" + taskId);
            Map<String, String> headers = this.getTokenHeader();
            String responseData = httpUtil.post(taskScheduleUrl, new JSONObject(), headers);
            // get the guid for the task
            JSONObject respObject = new JSONObject(responseData);
            String runGuid = this.getGuidFromTask(respObject);
            // we have the guid, use it to get the run id.
            // get the status from polling the status of the run.
            return this.getRunStatus(this.run(runGuid, job), job);
        } catch (InterruptedException e) {
            log.error("Thread was interrupted while running FMPS task");
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /**
     * Expects a response shaped as {"data":{"lastRunIdInformation":guid}}; getJSONObject and
     * getString throw JSONException when either key is missing.
     */
    String getGuidFromTask(JSONObject respObject) throws JSONException
    {
        // pass this to the next task to get the status
        JSONObject data = respObject.getJSONObject("data");
        return data.getString("lastRunIdInformation");

    }

    /**
     * Polls the lastrunguid endpoint until the response has a runid, within
     * details.getTaskWaitTimeout() seconds. Each pass checks cancellation, then the timeout, then
     * sleeps 4 s before requesting, so the first request happens about 4 s after the call.
     */
    String run(String runGuid, Job job) throws JSONException, TimeoutException, InterruptedException, IOException {
        log.info("For FMPS task, Getting run id from runGuid  {}", runGuid);
        TimeDuration duration = new TimeDuration(details.getTaskWaitTimeout(), TimeUnit.SECONDS,
            "Timeout waiting for task to get started");
        Map<String, String> headers = this.getTokenHeader();
        String runGuidUrl = getApiUrl("/v16/queue/task/lastrunguid/" + runGuid);
        JSONObject runGuidStatus = new JSONObject();
        while (!runGuidStatus.has("runid")) {
            log.debug("Trying to fetch runId for runGuid {} after {}ms...", runGuid,
                    duration.getMillisDuration());
            Job.cancelIfRequired(job);
            duration.check();
            Thread.sleep(WAIT_BEFORE_NEXT_REQUEST);
            try {
                String runGuidResp = httpUtil.get(runGuidUrl, headers);
                runGuidStatus = new JSONObject(runGuidResp);
            }
            catch(IOException e) {
                    // The IOException message is parsed as JSON. Only a 404 whose message contains
                    // "Guid is present" counts as not ready yet and keeps the loop going; any
                    // other error is rethrown. A message that is not JSON makes this constructor
                    // throw JSONException.
                    JSONObject resp = new JSONObject(e.getMessage());
                    String msg = resp.optString("message");
                    int statusCode = resp.optInt("statusCode");
                    if (statusCode != 404 || !msg.contains("Guid is present")) {
                        throw new IOException(e);
                    }
            }
        }
        // Stored in the field as well as returned, because the later log calls read it from there.
        this.runId = runGuidStatus.getString("runid");
        log.info("For FMPS task, Fetched run id {} from runGuid {}", this.runId, runGuid);
        return this.runId;
    }

    /**
     * Polls /v16/queue/{runId} within details.getTimeout() seconds until the status is COMPLETED
     * or KILLED, then reads the output result.
     */
    int getRunStatus(String runId, Job job) throws IOException, JSONException, InterruptedException, TimeoutException {
        log.info("Fetching status of the FMPS task for runID = {}", runId);
        TimeDuration duration = new TimeDuration(details.getTimeout(), TimeUnit.SECONDS,
            "Timeout waiting for task to be completed");
        Map<String, String> headers = getTokenHeader();
        String runStatusUrl = getApiUrl("/v16/queue/" + runId);
        String status = "";
        JSONObject runStatus = new JSONObject();
        while (!RESOLVED_STATUS.contains(status))
        {
            log.debug("Trying to fetch FMPS task status for runId {} after {}ms...", runId,
                    duration.getMillisDuration());
            // On cancellation, the run is first stopped on the server and only then is
            // JobCancelledException thrown.
            if (Boolean.TRUE.equals(job.isCancellationRequested())) {
                cancelTask(runId);
                throw new JobCancelledException();
            }
            duration.check();
            String runStatusResp = httpUtil.get(runStatusUrl, headers);
            runStatus = new JSONObject(runStatusResp);
            status = runStatus.getString("status");
            // The sleep comes after the request, so the loop also waits 4 s after receiving the
            // final status.
            Thread.sleep(WAIT_BEFORE_NEXT_REQUEST);
        }
        //check if the run is complete
        log.debug("The status for the runId {} is {}", runId, runStatus);
        // Only the first job status and its first output status are read, along
        // taskstatuss.jobstatuss[0].outputstatuss[0].outputResult. Only "FAILURE" maps to -1; any
        // other result maps to 0, even for a KILLED run.
        JSONObject taskStatuses = runStatus.optJSONObject("taskstatuss");
        JSONArray jobStatuses = taskStatuses.optJSONArray("jobstatuss");
        //jobstatuss arrays will have only one object
        JSONArray outputstatuses = jobStatuses.getJSONObject(0).getJSONArray("outputstatuss");
        // same with output statuss
        String outputresult = outputstatuses.getJSONObject(0).getString("outputResult");
        log.info("Run status for the runId {} is {}", runId, outputresult);
        return "FAILURE".equals(outputresult) ? -1 : 0;
    }

    /**
     * Posts {"runid": taskRunId} to stopTask. A JSONException is only logged, while an IOException
     * reaches the caller.
     */
    public void cancelTask(String taskRunId) throws IOException
    {
        try {
            String urlStr = getApiUrl("/v16/queue/stopTask/");
            log.info("Stopping task {} at {}", taskRunId, urlStr);
            checkConfig();
            JSONObject task = new JSONObject();
            task.put("runid", taskRunId);
            String response = httpUtil.post(urlStr, task, getTokenHeader());
            log.info("Task stopped {} with response:: {}", taskRunId, response);
        } catch (JSONException e) {
            log.error("Error occurred while cancelling task for  taskrunid {} : {} ",taskRunId ,e.getMessage());
        }
    }

    // add headers to the rest api call for token
    Map<String, String> getTokenHeader() {
        // A new map is built on each call, so it carries whatever token the latest login stored.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Access-Token", accessToken);
        return headers;
    }

    /**
     * A named preset is sent as presetid; without one, PresetName is set to "Custom", which is the
     * case where the uploaded STS and ditaval ids are used.
     */
    @Override
    protected JSONObject putPresetName(FMPSTaskData taskData, JSONObject configuration) throws JSONException {
        // in FMPS we have default presets: default, interactive, print based on these the pdf are generated
        // these values cannot be changed at present for the presets.
        // even when these presets are passed to FMPS when creating a task it gives error in fmps as invalid preset
        // passing default value will work. Same is passed by FMPS UI when using their default presets.
        if (!StringUtils.isBlank(taskData.getFmpsPreset())) {
            configuration.put("presetid", taskData.getFmpsPreset());
        }
        else {
            putPropIfNotEmpty(configuration,"PresetName", "Custom");
        }
        return configuration;
    }

    /**
     * Fetch the logs from FMPS for the task.
     * API call is [/v16/logs/task/run/5eae6218e17eb156ce7b11cb/1ed401a8-8bea-04d3-275d-caf2644c9b7a]
     * @param taskId id of the task
     * @return the task's run logs, or null if interrupted
     */
    @Override
    public String getfmpsError(String taskId) throws IOException, TimeoutException {
        // With no run id, meaning run never received one, it returns a fixed message without
        // calling the server. Otherwise it waits up to logWaitTime seconds for the logs and then
        // fetches them for this task and run. An interrupt restores the flag and returns null.
        try {
            log.info("Fetching FMPS logs for task {}", getTaskName());
            checkConfig();
            if(StringUtils.isBlank(getRunId())) {
                return "FMPS Task could not run successfully.";
            }
            TimeDuration duration = new TimeDuration(getLogWaitTime(), TimeUnit.SECONDS,
                    String.format("Timeout waiting for logs for the FMPS task %s", getTaskName()));
            isRunLogReady(duration);
            String urlStr = getApiUrl("/v16/logs/task/run/" + taskId + "/" + getRunId());
            String response = httpUtil.get(urlStr, getTokenHeader());
            log.trace("FMPS generation logs for {}", response);
            log.info("Fetched FMPS logs for task {}", getTaskName());
            return response;
        } catch (InterruptedException e) {
            log.debug("Interruped while getting FMPS logs: {}",e.getMessage());
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /**
     * After a task is run in FMPS poll until the logs of the run are ready.
     * This is the end point [/v16/logs/finished/{runId}]
     */
    void isRunLogReady(TimeDuration duration) throws TimeoutException, InterruptedException, IOException {
        // Makes one request up front, then repeats while the response text contains "false",
        // checking the timeout before each 4 s sleep. The match is case-sensitive, so "false"
        // keeps polling while "true" or "FALSE" ends the loop.
        Map<String, String> headers = getTokenHeader();
        String logFinishedUrl = getApiUrl("/v16/logs/finished/" + getRunId());
        log.info("Checking log status for task {} with runid {}", getTaskName(), getRunId());
        String logFinished = httpUtil.get(logFinishedUrl, headers);
        while (StringUtils.contains(logFinished, StringUtils.lowerCase("FALSE"))) {
            duration.check();
            Thread.sleep(WAIT_BEFORE_NEXT_REQUEST);
            logFinished = httpUtil.get(logFinishedUrl, headers);
            log.debug("Log status for run-id {} is {}", getRunId(), logFinished);
        }
    }
    /**
     * Get the presets setup on FMPS server, listed for the output formats pdf, html, epub.
     *
     * @return presets per output format, or an empty object on error
     */
    public JSONObject getPresets() {
        // Runs init and login itself, because listing presets needs a token even when no task has
        // been created.
        try {
                String urlStr = getApiUrl("/v16/presets");
                log.info("Fetching FMPS presets from {}: {}", details.getBaseurl(), urlStr);
                checkConfig();
                init();
                login();
                String response = httpUtil.get(urlStr, getTokenHeader());
                log.info("Fetched FMPS presets {}", response);
                JSONArray presetData = new JSONArray(response);
            // One JSONArray instance is stored under PDF, HTML5 and EPUB, so each preset added
            // below shows up under all three keys; for example, two server presets give each key
            // the same two entries.
            JSONObject data = new JSONObject();
            JSONArray presets = new JSONArray();
            data.put("PDF", presets);
            data.put("HTML5", presets);
            data.put("EPUB", presets);

                for(int i = 0; i < presetData.length() ; i++) {
                    // optString yields "" for a missing Name or _id, so each entry always has both
                    // keys.
                    JSONObject preset = presetData.optJSONObject(i);
                    presets.put(new JSONObject()
                            .put("name", preset.optString("Name"))
                            .put("id", preset.optString("_id")));

                }
                return data;
            } catch(IOException e){
                log.error("Error fetching presets from FMPS {}: {}", details.getBaseurl(), e.getMessage());
                log.debug("Error fetching presets from FMPS {}: ", details.getBaseurl(), e);
            } catch (JSONException e) {
                log.error("Error parsing preset data from FMPS {}: {}", details.getBaseurl(), e.getMessage());
                log.debug("Error parsing preset data from FMPS {}: ", details.getBaseurl(), e);
            } catch (FMPSException e) {
                // A config or login failure (FMPSException) returns an empty object without
                // logging, the same result as the logged IO and JSON errors.
                return new JSONObject();
            }
        return new JSONObject();
    }


    /**
     * Sends DELETE to /v16/tasks/{task}. It returns true whenever no exception occurs; an
     * IOException propagates.
     */
    @Override
    public boolean deleteTask(String task) throws IOException {
        String urlStr = getApiUrl("/v16/tasks/" + task);
        log.info("Deleting FMPS task {} from {}", task, details.getBaseurl());
        checkConfig();
        String response = httpUtil.delete(urlStr, getTokenHeader());
        log.info("Deleted FMPS task {} with {}", task, response);
        return true;
    }

    /**
     * Joins the base URL and the endpoint, for example the base URL plus "/v16/tasks".
     */
    String getApiUrl(String endPoint) {
        return PathUtils.appendPath(details.getBaseurl(), endPoint);
    }

    /**
     * Throws the unchecked FMPSException when the base URL, the server URL or the admin user is
     * blank, so it returns only true.
     */
    boolean checkConfig() {
        if (StringUtils.isBlank(details.getBaseurl())) throw new FMPSException("FMPS base url is empty.");
        if (StringUtils.isBlank(details.getAemServerUrl()) || StringUtils.isBlank(details.getAemAdmin()))
            throw new FMPSException("FMPS: AEM server url and user details are required.");
        return true;
    }

    /**
     * Null until run has fetched a run id; getfmpsError treats a blank value as a run that never
     * started.
     */
    public String getRunId() {
        return runId;
    }

    public String getAuthEndPoint() {
        return authEndPoint;
    }

    public long getLogWaitTime() {
        return logWaitTime;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

}
