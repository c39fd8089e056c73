/*
 * Runs find-and-replace over repository content, either directly in the caller's thread or as
 * Sling jobs on one named queue, and keeps one log folder per source under a fixed temp path.
 * Starting a job derives the log folder name from the source path, creates the folder, turns the
 * request into job properties and enqueues it; the job status and id are then written back onto
 * that folder. The direct replace step calls the injected replacer for one file and writes the log
 * text, totals and an optional HTML log as a logs.txt asset in the folder. Listing, status
 * lookups, cancelling and purging rebuild request options from stored job properties, and cancel
 * and purge check the caller's admin rights or job ownership.
 */
package com.adobe.fmdita.xmleditor.services;

import com.adobe.aem.guides.service.logging.GuidesHtmlLogRegex;
import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.Environment;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.dita.replace.FindResults;
import com.adobe.fmdita.dita.replace.Finder;
import com.adobe.fmdita.dita.replace.FinderType;
import com.adobe.fmdita.dita.replace.ReplaceAllFileResultDao;
import com.adobe.fmdita.dita.replace.Replacer;
import com.adobe.fmdita.service.SlingJobPurgeService;
import com.adobe.fmdita.service.XmlEditorConfigService;
import com.adobe.fmdita.uuid.UuidUtils;
import com.adobe.fmdita.xmleditor.async.ReplaceAllNotificationUtils;
import com.adobe.fmdita.xmleditor.async.ReplaceAllNotificationUtils.Status;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllAsyncJobOptions;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllDao;
import com.adobe.fmdita.xmleditor.dto.ReplaceAllJobResult;
import com.adobe.fmdita.xmleditor.enums.ReplaceAllJobFilters;
import com.adobe.fmdita.xmleditor.utils.GsonUtils;
import com.adobe.guides.core.exception.ApplicationException;
import com.adobe.guides.core.exception.DxmlInvalidResourceException;
import com.adobe.guides.core.exception.DxmlResourceNotFoundException;
import com.adobe.guides.customannotations.LogExecutionTime;
import com.day.cq.commons.jcr.JcrUtil;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.util.Text;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.JobManager.QueryType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an immediately activated OSGi service; its references are set through the bind and
 * unbind methods at the end, and each unbind can leave its field null.
 */
@Component(metatype = false, immediate = true)
@Service(value = ReplaceAllService.class)
@Properties({
        @Property(name = "service.description", value = "Service to replace all"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Service to replace all") })
public class ReplaceAllService {

    // Property name under which the job id is stored on a source's log folder node, read back by
    // getJobIdForAPath.
    public static final String JOBID= "jobid";
    
    private final Logger log = LoggerFactory.getLogger(getClass());

    @Reference XmlEditorConfigService xmleditorutil;

    @Reference Finder finder;

    @Reference Replacer replacer;

    @Reference GsonUtils gsonUtils;

    @Reference JobManager jobManager;

    @Reference SlingJobPurgeService slingJobPurgeService;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    // Reads the xmleditor.replaceall setting with false as the default, so the feature stays off
    // unless it is configured. Both startReplaceAllJob and replaceAll check this first.
    public boolean isReplaceAllEnabled() {
        Boolean val= PropertiesUtil.toBoolean(this.xmleditorutil.getConfig("xmleditor.replaceall"), false);
        return val;
    }

    // Ensures the shared root for all log folders exists as an ordered folder. Creating it before
    // any log path matters because createPath on a deeper path would create missing parents with
    // the child's node type. Returns null on repository errors, and startReplaceAllJob ignores the
    // return value.
    public Node getOrCreateConfigNode(Session session) {
        try{
            if (!session.nodeExists("/var/dxml/temp/replaceall")) {
                return JcrUtil.createPath("/var/dxml/temp/replaceall", "sling:OrderedFolder", session);
            }
            return session.getNode("/var/dxml/temp/replaceall");
        }
        catch(RepositoryException ex) {
            log.warn("Failed in creating config node for replace all  :: ", ex);
            return null;
        }
    }

    // A null or empty type defaults to PATH; otherwise the text is upper-cased, so "map" becomes
    // MAP. A value with no matching constant makes Enum.valueOf throw IllegalArgumentException.
    public FinderType getTypeFromString(String stringType){
        String type = stringType;
        if (StringUtils.isEmpty(type)) {
            type = "PATH";
        }
        return FinderType.valueOf(type.toUpperCase());
    }

    // Names a source's log folder from the base file name without extension, e.g.
    // "/a/b/intro.dita" gives "intro". For MAP requests in a UUID environment the path's UUID is
    // used instead, falling back to the base name when that lookup is blank. The result is escaped
    // into a legal JCR name. Because only the last segment counts, two sources with the same base
    // name share one log folder.
    public String getLogFileNameFromPath(String path, Session session, String type){
        FinderType finderType=getTypeFromString(type);
        String fileName= FilenameUtils.getBaseName(path);
        if (FinderType.MAP == finderType &&  Environment.isUUID()) {
            fileName= UuidUtils.getUUID(path,session);
        }
        if(StringUtils.isBlank(fileName)) {
            fileName=FilenameUtils.getBaseName(path);
        }
        return Text.escapeIllegalJcrChars(fileName);
    }

    // Places the log folder under the shared root, e.g. "intro" becomes
    // /var/dxml/temp/replaceall/intro.
    public String getLogFilePath(String logFileName){
        String logFilePath=PathUtils.appendPath("/var/dxml/temp/replaceall",logFileName);
        return logFilePath;
    }

    // Path of the logs.txt asset inside a log folder, the same child name that saveLogsToNode
    // writes.
    public String getLogFileFromPath(String logFilePath){
        String logFile=  PathUtils.appendPath(logFilePath,"logs.txt");
        return logFile;
    }


    // Each call builds a fresh options object and calls setGsonUtil on it before returning, since
    // every caller here converts properties through it right away.
    public ReplaceAllAsyncJobOptions getReplaceAllAsyncJobOptionsInstance(){
        ReplaceAllAsyncJobOptions replaceAllAsyncJobOptions = new ReplaceAllAsyncJobOptions();
        replaceAllAsyncJobOptions.setGsonUtil();
        return replaceAllAsyncJobOptions;
    }

    // Enqueues an asynchronous replace-all for the DAO's path. The DAO is given the log folder
    // name, folder path and session user before it becomes job properties, so the job carries
    // them. When the feature is disabled, the UnsupportedOperationException thrown inside is
    // caught by the second handler and turned into a FAILURE result with an empty job id and log
    // path; DxmlInvalidResourceException is rethrown.
    public ReplaceAllJobResult startReplaceAllJob(ReplaceAllDao replaceAllDao, ResourceResolver resolver) throws DxmlInvalidResourceException, UnsupportedOperationException{
        try{
            if (!this.isReplaceAllEnabled()) {
                throw new UnsupportedOperationException("Replace all feature has not been enabled");
            }
            getOrCreateConfigNode(resolver.adaptTo(Session.class));
            log.debug("Starting job for path {} for replace all ", replaceAllDao.getPath());
            log.debug("Starting job for findtext {} for replace all ", replaceAllDao.getFindText());
            log.debug("Starting job for exact {} for replace all ", replaceAllDao.getExact());
            log.debug("Starting job for replaceText {} for replace all ", replaceAllDao.getReplacetext());
            log.debug("Starting job for type {} for replace all ", replaceAllDao.getType());

            log.debug("type {} ", replaceAllDao.getType());
            Session session= resolver.adaptTo(Session.class);  
            String logFileName=getLogFileNameFromPath(replaceAllDao.getPath(),session, replaceAllDao.getType());
            String logFilePath=getLogFilePath(logFileName);
            replaceAllDao.setLogFileName(logFileName);
            replaceAllDao.setLogFilePath(logFilePath);
            log.debug("Starting job for logFileName {} for replace all ", logFileName);
            log.debug("Starting job for logFilePath {} for replace all ", logFilePath);
            // Creates and saves the log folder; that session save also commits the root folder
            // above if it is still pending.
            Node n = getOrCreateOutputHistoryPath(session,logFilePath);
            if(n==null){
                log.warn("Failed to create log file node");
                throw new DxmlResourceNotFoundException("Failed to create log file node "+logFilePath);
            }
            
            // The owner recorded here is what checkReplaceJobCancelPermission later compares with
            // the cancelling user.
            replaceAllDao.setUser(session.getUserID());
            HashMap props= getJobProps(replaceAllDao);
            // The seconds value becomes a String first because MessageFormat would format a number
            // with grouping separators, e.g. 1,234 instead of 1234.
            String jobTitle= MessageFormat.format("{0}_{1}", "Replace All",  String.valueOf(System.currentTimeMillis()/1000));
            props.put("slingevent:jobTitle",jobTitle);
            ReplaceAllAsyncJobOptions replaceAllAsyncJobOptions = getReplaceAllAsyncJobOptionsInstance();
            replaceAllAsyncJobOptions.createJobOptionsFromProps(props);
            Map jobProperties=replaceAllAsyncJobOptions.getJobProperties();


            log.info("creating job for replace all  for sourcepath {}",replaceAllDao.getPath());
            log.debug("job properties being used are {}",jobProperties);

            // Queue topic shared with the listing methods below; a null job means the job manager
            // did not accept the job.
            Job job= jobManager.addJob("com/adobe/guides/replaceallqueue",jobProperties);

            if(job==null){
                throw new DxmlInvalidResourceException("job receveid for replace all was null");
            }

            log.debug("workflow started for path {} with id {} ", replaceAllDao.getPath(), ReplaceAllNotificationUtils.getJobStatus(job));

            // set job id and status on the log file node

            getStateOfJobByJobId(job.getId(),session);


            // The state lookup just before this line stores the status and job id on the log
            // folder node, which getJobIdForAPath depends on. The result here carries the folder
            // path, whereas the two-argument state lookup appends logs.txt.
            return new ReplaceAllJobResult(replaceAllDao.getPath(),job.getId(),logFilePath,ReplaceAllNotificationUtils.getJobStatus(job).toString());
        }
        catch(DxmlInvalidResourceException e){
            throw e;
        }
        catch (UnsupportedOperationException e) {
            log.warn("Error: unable to start the workflow ", e);
            return new ReplaceAllJobResult(replaceAllDao.getPath(),"","",ReplaceAllNotificationUtils.Status.FAILURE.toString());

        }

    }

    // Turns the DAO into a mutable map by serializing it to JSON and parsing it back, so keys
    // follow the DAO's Gson field names. Gson parses JSON numbers into Double when the value type
    // is Object, so numeric fields arrive as Double.
    public HashMap<String, Object>getJobProps(ReplaceAllDao replaceAllDao){
        Type typeOfHashMap = new TypeToken<HashMap<String, Object>>() {}.getType();
        HashMap props =gsonUtils.getGson().fromJson(
                gsonUtils.getGson().toJson(replaceAllDao), typeOfHashMap);
        return props;
    }

    // Creates the path with nt:unstructured for every missing segment and saves at once; returns
    // null on repository errors, which startReplaceAllJob treats as fatal.
    public Node getOrCreateOutputHistoryPath(Session session,String path){
        try{
            Node n= JcrUtil.createPath(path,"nt:unstructured", session);
            session.save();
            return n;
        }
        catch( RepositoryException ex){
            log.warn("Failed in creating outputHistoryPath for replace all  ::",ex);
            return null;
        }
    }

    // Replaces text in the single file at the DAO's path in the caller's thread, logging through
    // the DAO's logger. Logs are saved at the start and again at the end with no job id, so these
    // saves never change job status. Replacement and save failures are caught, appended to the log
    // and stored in the result message, so only a disabled feature throws.
    @LogExecutionTime
    public ReplaceAllFileResultDao replaceAll(ReplaceAllDao replaceAllDao, ResourceResolver resolver) throws UnsupportedOperationException{
        ReplaceAllFileResultDao results;
        long startTime = System.nanoTime();
        if (!this.isReplaceAllEnabled()) {
            throw new UnsupportedOperationException("Replace all feature has not been enabled");
        }
        String message="";

        message=String.format("Starting process for path %s,findtext %s,exact %s,replaceText %s,type %s,create version %s, ignorecase %s,checkout file %s, direct %s, version comment %s for replace all ",replaceAllDao.getPath(),
                    replaceAllDao.getFindText(),
                    replaceAllDao.getExact(),
                    replaceAllDao.getReplacetext(),
                    replaceAllDao.getType(),
                    replaceAllDao.getCreateVersion(),
                    replaceAllDao.getIgnoreVersion(),
                    replaceAllDao.getCheckoutFile(),
                    replaceAllDao.getDirect(),
                    replaceAllDao.getVersionComment());

        log.debug(message);
        // The replacer gets string forms of the DAO's flags and the version comment under these
        // fixed keys.
        Map options= new HashMap();
        options.put("ignorecase",replaceAllDao.getIgnoreVersionString());
        options.put("createversion",replaceAllDao.getCreateVersionString());
        options.put("versionComment",replaceAllDao.getVersionComment());
        options.put("exact",replaceAllDao.getExactString());
        
        Session session=resolver.adaptTo(Session.class);
        // Saving before the work replaces any earlier logs.txt in this folder with the current log
        // text.
        saveLogsAndStatus(replaceAllDao, session,null);
        
        results = new ReplaceAllFileResultDao();
        try{
            results =replacer.replaceAllInFile(session, replaceAllDao.getPath(), replaceAllDao.getFindText(),
                                            replaceAllDao.getReplacetext(), options, resolver, replaceAllDao.getLogger() ,replaceAllDao.getUser());
            if(results.result.equalsIgnoreCase("NOVERSION")){
                results.result ="";
            }
        }
        catch(Exception e){
            // On failure, results keeps the fresh instance made above, so the occurrence count
            // logged below is whatever that constructor sets.
            message=String.format("Unable to perform replace all in file %s due to %s ", replaceAllDao.getPath(),e.getMessage());
            log.debug(message);
            log.debug("Error:",e);
            replaceAllDao.getLogger().appendMessageErrorMessage(message);
            results.result=message;

        }
        message=String.format("%c %d occurrences replaced",'\t',results.noOfOccurencesReplaced);
        log.debug(message);
        replaceAllDao.getLogger().appendMessage(message);

        try{
            // Commits the replacer's changes; a failure here overwrites any earlier result message
            // with the save error.
            session.save();
        }
        catch(RepositoryException e){
            message=String.format("Could not save replaced file %s due to %s",replaceAllDao.getPath(),e.getMessage());
            log.debug(message);
            replaceAllDao.getLogger().appendMessageErrorMessage(message);
            results.result=message;
        }

        long stopTime = System.nanoTime();

        // Elapsed nanoseconds divided by 1,000,000 gives milliseconds, e.g. 2,500,000,000 ns is
        // logged as 2500 ms.
        message=String.format("%c Time taken  %d ms ",'\t',(stopTime - startTime)/1000000);
        log.debug(message);
        replaceAllDao.getLogger().appendMessage(message);

        // This final save writes the complete log, including the count and timing, over the asset
        // written at the start.
        saveLogsAndStatus(replaceAllDao,session,null);
        
        return results;
    }

    // Runs the injected finder from offset 0 with the DAO's text, exact flag, type and direct
    // flag; the direct flag must be non-null because toString is called on it, and an unknown type
    // throws in getTypeFromString.
    public FindResults findResults(ReplaceAllDao replaceAllDao,Session session){
        FindResults findResults;
        Integer offset=0;

        FinderType finderType=getTypeFromString(replaceAllDao.getType());
        findResults= finder.find(session,replaceAllDao.getPath(),  replaceAllDao.getFindText(), offset,
                replaceAllDao.getExactString(), finderType, replaceAllDao.getDirect().toString());
        return findResults;
    }

    // Maps each filter to the job manager query type of the same name, with ALL for anything else.
    public QueryType getJobStateFromString(ReplaceAllJobFilters filterVal){
        switch (filterVal) {
            case ALL:
                return JobManager.QueryType.ALL;
            case ACTIVE:
            return JobManager.QueryType.ACTIVE;
            case QUEUED:
                return JobManager.QueryType.QUEUED;
            case SUCCEEDED:
                return JobManager.QueryType.SUCCEEDED;
            case STOPPED :
                return JobManager.QueryType.STOPPED;
            case CANCELLED  :
                return JobManager.QueryType.CANCELLED ;
            case ERROR   :
                return JobManager.QueryType.ERROR ;
            default:
                return JobManager.QueryType.ALL;
        }
    }

    // Lists jobs on the replace-all queue as DAOs, each rebuilt from its stored properties and
    // carrying its current status. ACTIVE and QUEUED filters both return queued plus active jobs,
    // and STOPPED and ERROR both return stopped plus error jobs; other filters query their own
    // type. No matches give an empty list, never null.
    public List<ReplaceAllDao> getReplaceAllJobsUsingFilter(final ReplaceAllJobFilters filter){
        QueryType queryType= this.getJobStateFromString(filter);

        Collection<Job> activejobs = null;

        if(queryType==JobManager.QueryType.ACTIVE || queryType==JobManager.QueryType.QUEUED ){
            // A limit of -1 asks the job manager for all matching jobs; when the first query gives
            // null, the second query's collection is used alone.
            Collection<Job> findResult=(Collection<Job>) jobManager.findJobs(JobManager.QueryType.QUEUED,"com/adobe/guides/replaceallqueue", -1);
            if(findResult==null){
                findResult=(Collection<Job>) jobManager.findJobs(JobManager.QueryType.ACTIVE,"com/adobe/guides/replaceallqueue", -1);
            }
            else{
                findResult.addAll((Collection<? extends Job>) jobManager.findJobs(JobManager.QueryType.ACTIVE,"com/adobe/guides/replaceallqueue", -1));
            }
            activejobs=findResult;

        }
        else if(   queryType==JobManager.QueryType.STOPPED  || queryType==JobManager.QueryType.ERROR   ){
            Collection<Job> activejobstemp=(Collection<Job>) jobManager.findJobs(JobManager.QueryType.STOPPED,"com/adobe/guides/replaceallqueue", -1);
            if(activejobstemp==null){
                activejobstemp=(Collection<Job>) jobManager.findJobs(JobManager.QueryType.ERROR,"com/adobe/guides/replaceallqueue", -1);   
            }
            else{
                activejobstemp.addAll((Collection<? extends Job>) jobManager.findJobs(JobManager.QueryType.ERROR,"com/adobe/guides/replaceallqueue", -1));
            }
            activejobs=activejobstemp;
        }
        else {
            Collection<Job> activejobstemp=(Collection<Job>) jobManager.findJobs(queryType,"com/adobe/guides/replaceallqueue", -1);
            activejobs=activejobstemp;
        }
        List<ReplaceAllDao>  replaceAllDaoList = new ArrayList<ReplaceAllDao>();

        if(activejobs!=null && activejobs.size()>0){
            for(Job job: activejobs){
                ReplaceAllAsyncJobOptions replaceAllAsyncJobOptionsTemp = this.getReplaceAllAsyncJobOptionsInstance();
                HashMap jobProperties = replaceAllAsyncJobOptionsTemp.getOptionsFromJob(job);
                ReplaceAllAsyncJobOptions jobOptions = replaceAllAsyncJobOptionsTemp.convertMapToJson(jobProperties);
                ReplaceAllDao replaceAllDao = ReplaceAllDao.getReplaceAllDaoFromJobOptions(jobOptions,ReplaceAllNotificationUtils.getJobStatus(job));
                replaceAllDaoList.add(replaceAllDao);
            }
            return replaceAllDaoList;

        }
        return replaceAllDaoList;
    }

    // Stores a caller-supplied status and the job's event id on the job's log folder, then returns
    // them with the folder path. An unknown job id writes nothing and returns an empty result.
    public ReplaceAllJobResult getStateOfJobByJobId(String jobId, Status status,Session session){
        Job job=jobManager.getJobById(jobId);
        if(job!=null){
            ReplaceAllAsyncJobOptions replaceAllAsyncJobOptionsTemp = this.getReplaceAllAsyncJobOptionsInstance();
            HashMap jobProperties = replaceAllAsyncJobOptionsTemp.getOptionsFromJob(job);
            ReplaceAllAsyncJobOptions jobOptions = replaceAllAsyncJobOptionsTemp.convertMapToJson(jobProperties);
            
            NodeUtils.setNodePropertySafe(session,jobOptions.getLogFilePath(), "status",status.toString());
            NodeUtils.setNodePropertySafe(session,jobOptions.getLogFilePath(), JOBID,jobOptions.getEventId());

            ReplaceAllJobResult replaceAllJobResult= new ReplaceAllJobResult(jobOptions.getPath(),jobOptions.getEventId(),jobOptions.getLogFilePath(),status.toString());
            return replaceAllJobResult;
        }
        else{
            return new ReplaceAllJobResult();
        }
    }


    // Like the overload above, but the status comes from the job itself, and the returned path
    // points at the logs.txt asset inside the folder rather than at the folder.
    public ReplaceAllJobResult getStateOfJobByJobId(String jobId,Session session){
        Job job=jobManager.getJobById(jobId);
        if(job!=null){
            ReplaceAllAsyncJobOptions replaceAllAsyncJobOptionsTemp = this.getReplaceAllAsyncJobOptionsInstance();
            HashMap jobProperties = replaceAllAsyncJobOptionsTemp.getOptionsFromJob(job);
            ReplaceAllAsyncJobOptions jobOptions = replaceAllAsyncJobOptionsTemp.convertMapToJson(jobProperties);
            Status status=ReplaceAllNotificationUtils.getJobStatus(job);

            NodeUtils.setNodePropertySafe(session,jobOptions.getLogFilePath(), "status",status.toString());
            NodeUtils.setNodePropertySafe(session,jobOptions.getLogFilePath(), JOBID,jobOptions.getEventId());
            
            ReplaceAllJobResult replaceAllJobResult=new ReplaceAllJobResult(jobOptions.getPath(),
                                                                    jobOptions.getEventId(),
                                                                    this.getLogFileFromPath(jobOptions.getLogFilePath()),
                                                                    status.toString()); 
            return replaceAllJobResult;
        }
        else{
            return new ReplaceAllJobResult();
        }
    }


    // Reads the job id stored on a source's log folder, deriving the folder path the same way
    // startReplaceAllJob does, so path and type must match those used at start. Returns an empty
    // string when the folder or property is missing; repository errors are logged and rethrown.
    public String getJobIdForAPath(String path,Session session,String type) throws RepositoryException{
        String logFileName=getLogFileNameFromPath(path,session,type);
        String logFilePath=getLogFilePath(logFileName);
        try{
            if(session.nodeExists(logFilePath) && session.getNode(logFilePath).hasProperty(JOBID) && session.getNode(logFilePath).getProperty(JOBID)!=null ){
                String jobid=session.getNode(logFilePath).getProperty(JOBID).getString().toString();
                return jobid;
            }
            else{
            
                return "";
            }
        }
        catch(RepositoryException e){ 
            log.warn("Error: unable get job id for path {} ",path);
            throw e;
        }
    }

    // Stops a job when the session user owns it or is an admin, then refreshes its status on the
    // log folder and returns it. Permission failures, including repository errors during the
    // check, surface as IllegalAccessException; any other failure is wrapped in
    // ApplicationException. An unknown job id returns an empty result.
    public ReplaceAllJobResult terminateARunningJobForAPath(String jobid,ResourceResolver resolver) throws ApplicationException,IllegalAccessException{
        try{
            Session session=resolver.adaptTo(Session.class);
            log.debug("Stopping job by job id {} ", jobid);

            String user=session.getUserID();
            log.debug("Current user {} ", user);
            
            Job job= jobManager.getJobById(jobid);
            if (job != null) {
                try{
                    if(!checkReplaceJobCancelPermission(user,resolver,job)){
                        log.debug("user {}  not allowed to cancel {} ", user,jobid);
                        throw new IllegalAccessException(MessageFormat.format("User {0} unable to cancel the job {1}", user,jobid ));
                
                    }
                }
                catch(RepositoryException e){
                    log.warn("unable to check user for cancel {}",e.getMessage());
                    log.debug("unable to check user for cancel",e);
                    throw new IllegalAccessException(MessageFormat.format("User {0} unable to cancel the job {1}", user,jobid ));
                
                }
                // Stopping happens only after the permission check passes; the state read next
                // shows whatever status the job manager reports at that moment.
                jobManager.stopJobById(jobid);
                log.debug("Stopped job by job id {} ", jobid);
                ReplaceAllJobResult replaceAllJobResult=getStateOfJobByJobId(job.getId(),session);
                return replaceAllJobResult;
            }
        }
        catch(IllegalAccessException e){
            throw e;
        }
        catch(Exception e){
            throw new ApplicationException(MessageFormat.format("Failed to terminate job {0}", e.getMessage()), e);
        }
        log.debug("could not find job by job id {} ", jobid);
        return new ReplaceAllJobResult();

    }

    // Looks up the user through the resolver's user manager and leaves the admin decision to
    // ACLUtils.
    boolean isUserAdmin(String loggedInUser,ResourceResolver resolver) throws RepositoryException{
        UserManager userManager = resolver.adaptTo(UserManager.class);
        Authorizable user = userManager.getAuthorizable(loggedInUser);
        boolean isAdmin = ACLUtils.isAdmin(user, userManager);
        return isAdmin;

    }

    // Allows the action when the user is an admin, or when the user stored in the job's properties
    // equals the logged-in user; for admins the stored user is never read, because the ||
    // short-circuits.
    boolean checkReplaceJobCancelPermission(String loggedInUser,ResourceResolver resolver,Job job) throws RepositoryException{

        boolean isAdmin = isUserAdmin(loggedInUser,resolver);
        ReplaceAllAsyncJobOptions replaceAllAsyncJobOptionsTemp = this.getReplaceAllAsyncJobOptionsInstance();
        HashMap jobProperties = replaceAllAsyncJobOptionsTemp.getOptionsFromJob(job);
        ReplaceAllAsyncJobOptions jobOptions = replaceAllAsyncJobOptionsTemp.convertMapToJson(jobProperties);
        
        String jobUser=jobOptions.getUser();
        if(isAdmin || jobUser.equals(loggedInUser)){
            return true;
        }
        return false;

    }

    // Writes the final logs and status through a resolver for the fmdita-serviceuser service user
    // rather than a caller's session. The resolver is closed whether saving succeeds or throws,
    // and any Exception, including one from getting the resolver, is logged at debug and
    // swallowed. A null DAO does nothing.
    public void saveFinalLogs(ReplaceAllDao replaceAllDao,Status currentStatus,String regex,boolean saveRegex){
        if(replaceAllDao!=null){
            try {
                ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser");
                try {
                    ResourceResolver resolver = loggedInResolver.getResolver();
                    Session session=resolver.adaptTo(Session.class);
                    saveLogsAndStatus(replaceAllDao, currentStatus, session, replaceAllDao.getJobid(),regex,saveRegex);
                } catch (Throwable throwable) {
                    try {
                        if (loggedInResolver != null)
                            loggedInResolver.close();
                    } catch (Throwable throwable2) {
                        throwable.addSuppressed(throwable2);
                        throw throwable;
                    }
                    throw throwable;
                }
                if (loggedInResolver != null)
                    loggedInResolver.close();
            } catch (Exception e) {
                log.debug("error in saving final result ",e);
            }
        }
    }

    // Saves the logs with optional HTML output, then, only when a job id is given, stamps the
    // caller's status and the job id on the log folder.
    public void saveLogsAndStatus(ReplaceAllDao replaceAllDao,Status status,Session session,String jobid,String regex,boolean saveRegex){
        saveLogsToNode(replaceAllDao,replaceAllDao.getLogger().logPath,session,regex,saveRegex);
        if(jobid !=null)
            this.getStateOfJobByJobId(jobid,status,session);
    }

    // Plain-text form: saves logs without HTML output, then, for a non-null job id, stamps the
    // status the job manager reports.
    public void saveLogsAndStatus(ReplaceAllDao replaceAllDao,Session session,String jobid){
        saveLogsToNode(replaceAllDao,replaceAllDao.getLogger().logPath,session);
        if(jobid !=null)
            this.getStateOfJobByJobId(jobid,session);
    }

    // Passes an empty regex and saveRegex false, so no HTML log is written.
    public void saveLogsToNode(ReplaceAllDao replaceAllDao,String outputHistoryPath,Session session){
        saveLogsToNode(replaceAllDao,outputHistoryPath,session,"",false);
    }

    // Rewrites the logs.txt asset under the given folder from the DAO's logger. The old asset is
    // removed and saved first, so adding a new child with the same name does not clash. Totals are
    // written only when above zero, so a zero total leaves any earlier value on the node. If the
    // folder is missing nothing is written, and repository errors are logged and swallowed.
    public void saveLogsToNode(ReplaceAllDao replaceAllDao,String outputHistoryPath,Session session,String regex,boolean saveRegex){
        try{
            if (session.nodeExists(outputHistoryPath)){
                Node logHistoryNode =session.getNode(outputHistoryPath);
                if (logHistoryNode.hasNode("logs.txt")) {
                    logHistoryNode.getNode("logs.txt").remove();
                    session.save();
                }
                if (replaceAllDao.getTotalFilesReplaced() > 0L)
                    NodeUtils.setPropertySafe(logHistoryNode, "totalFilesReplaced", Long.valueOf(replaceAllDao.getTotalFilesReplaced())); 
                if (replaceAllDao.getTotalOccurrences() > 0L)
                    NodeUtils.setPropertySafe(logHistoryNode, "totalOccurrences", Long.valueOf(replaceAllDao.getTotalOccurrences())); 
                if (replaceAllDao.getTotalReplaced() > 0L)
                    NodeUtils.setPropertySafe(logHistoryNode, "totalOccurrencesReplaced", Long.valueOf(replaceAllDao.getTotalReplaced())); 
                // Builds the asset layout asset/jcr:content/renditions/original/jcr:content, with
                // the plain log text as the data of the original rendition.
                Node logNode = logHistoryNode.addNode(
                        "logs.txt", "dam:Asset");
                Node jcrNode = logNode.addNode("jcr:content", "dam:AssetContent");
                Node renditionsNode = jcrNode.addNode("renditions", "nt:folder");
                Node originalNode = renditionsNode.addNode("original", "nt:file");
                Node fileNode = originalNode.addNode("jcr:content", "nt:resource");
                ValueFactory factory = session.getValueFactory();
                fileNode.setProperty("jcr:data",
                        factory.createValue(replaceAllDao.getLogger().getLogs()));
                // With saveRegex, the regex text, a 200 status and the UTF-8 bytes of the HTML log
                // are stored on the asset's jcr:content.
                if (saveRegex) {
                    jcrNode.setProperty("regexes", regex);
                    jcrNode.setProperty("log2HtmlStatus",Long.valueOf(200L));
                    InputStream is = new ByteArrayInputStream(replaceAllDao.getLogger().getHtmlLogs().getBytes(StandardCharsets.UTF_8));
                    Binary binary = factory.createBinary(is);
                    jcrNode.setProperty("log2htmlStr",
                        binary);
                } 
                fileNode.setProperty("jcr:mimeType", "text/plain");
                session.save();
            }
            session.save();
        }
        catch(RepositoryException e){
            log.warn("Unable to save logs ",e);

        }
    }

    // Returns a new list of five entries, one for each of Info, Warn, Exception, Fatal and Error,
    // each built with a color string and a 0 argument.
    public static List<GuidesHtmlLogRegex> initializeListOfRegexes() {
        List<GuidesHtmlLogRegex> regexList = new ArrayList<GuidesHtmlLogRegex>();
        GuidesHtmlLogRegex regex = new GuidesHtmlLogRegex("#6CB6FF", Integer.valueOf(0), "Info");
        regexList.add(regex);
        regex = new GuidesHtmlLogRegex("#BE8FF8", Integer.valueOf(0), "Warn");
        regexList.add(regex);
        regex = new GuidesHtmlLogRegex("#FFE94A", Integer.valueOf(0), "Exception");
        regexList.add(regex);
        regex = new GuidesHtmlLogRegex("#FF7DC4", Integer.valueOf(0), "Fatal");
        regexList.add(regex);
        regex = new GuidesHtmlLogRegex("#FFC065", Integer.valueOf(0), "Error");
        regexList.add(regex);
        return regexList;
    }

    // Admin-only purge of jobs on the replace-all queue. The queue name and user are set on the
    // shared purge service before purging, as the purge calls work from that state. CANCELLED or
    // FINISHED, in any case, purge only that kind; any other type purges both. Non-admins get
    // AccessDeniedException.
    public void deleteSlingJobsForReplaceAll(String loggedInUser,ResourceResolver resolver,String type) throws RepositoryException{
        if(isUserAdmin(loggedInUser,resolver)){
            slingJobPurgeService.setQueueName("com/adobe/guides/replaceallqueue");
            slingJobPurgeService.setUsername(loggedInUser);

            if(type.equalsIgnoreCase("CANCELLED")){
                slingJobPurgeService.purgeCancelledJobs();
            }
            else if(type.equalsIgnoreCase("FINISHED")){
                slingJobPurgeService.purgeFinishedJobs();
            }
            else{
                slingJobPurgeService.purgeCancelledJobs();
                slingJobPurgeService.purgeFinishedJobs();
            }
        }
        else{
            throw new AccessDeniedException("user is not admin");
        }
    }
    
    
    // Bind and unbind pairs for the injected services; each unbind clears its field only while it
    // still holds the departing instance, so a late unbind after a rebind keeps the new service.
    protected void bindXmleditorutil(XmlEditorConfigService service) 
    {
        this.xmleditorutil = service;
    }
    
    protected void unbindXmleditorutil(XmlEditorConfigService service) 
    {
        if (this.xmleditorutil == service) 
            this.xmleditorutil = null; 
    }
    
    protected void bindFinder(Finder service) 
    {
        this.finder = service;
    }
    
    protected void unbindFinder(Finder service) 
    {
        if (this.finder == service) 
            this.finder = null; 
    }
    
    protected void bindReplacer(Replacer service) 
    {
        this.replacer = service;
    }
    
    protected void unbindReplacer(Replacer service) 
    {
        if (this.replacer == service) 
            this.replacer = null; 
    }
    
    protected void bindGsonUtils(GsonUtils service) 
    {
        this.gsonUtils = service;
    }
    
    protected void unbindGsonUtils(GsonUtils service) 
    {
        if (this.gsonUtils == service) 
            this.gsonUtils = null; 
    }
    
    protected void bindJobManager(JobManager service) 
    {
        this.jobManager = service;
    }
    
    protected void unbindJobManager(JobManager service) 
    {
        if (this.jobManager == service) 
            this.jobManager = null; 
    }
    
    protected void bindSlingJobPurgeService(SlingJobPurgeService service) 
    {
        this.slingJobPurgeService = service;
    }
    
    protected void unbindSlingJobPurgeService(SlingJobPurgeService service) 
    {
        if (this.slingJobPurgeService == service) 
            this.slingJobPurgeService = null; 
    }
    
    protected void bindClosableResourceFactory(ClosableResourceFactory service) 
    {
        this.closableResourceFactory = service;
    }
    
    protected void unbindClosableResourceFactory(ClosableResourceFactory service) 
    {
        if (this.closableResourceFactory == service) 
            this.closableResourceFactory = null; 
    }
    
}
