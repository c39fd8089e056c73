/*
 * Carries one Replace All run: its request settings, its job id and status, its occurrence and
 * file counters, an ignore list and a logger. Two static factories fill it, one from a
 * ReplaceAllDto, whose string flags become Booleans, and one from ReplaceAllAsyncJobOptions plus
 * an optional Status. clone makes a field-by-field copy in which only the ignore list is
 * duplicated. The *String getters turn flags back into "true" or "false".
 */
package com.adobe.fmdita.xmleditor.dto;

import com.adobe.aem.guides.service.logging.GuidesHtmlLogger;
import com.adobe.fmdita.xmleditor.async.ReplaceAllNotificationUtils;

import java.util.ArrayList;
import java.util.List;

public class ReplaceAllDao implements Cloneable {

    /**
     * Returned by the *String getters for a false flag, while true gives the literal "true".
     */
    public static final String FALSE = "false";
    private String path;
    private String findText;
    private String replacetext;
    private Boolean exact;
    private String type;
    private String logFileName;
    private String logFilePath;

    private String user;
    private Boolean createVersion;
    private Boolean ignoreVersion;
    private Boolean checkoutFile;
    private Boolean direct;
    private String versionComment;

    /**
     * Filled from the job's event id and status by getReplaceAllDaoFromJobOptions, while the DTO
     * factory leaves them null.
     */
    private String jobid;
    private String jobstatus;

    /**
     * Counters start at zero, change only through their setters, and are copied by clone.
     */
    private long totalOccurrences = 0;
    private long totalReplaced = 0;
    private long totalFilesReplaced = 0;

    private String ignoreFilesString = "";
    /**
     * Starts as an empty list rather than null, so clone can copy it into a new ArrayList without
     * a null check.
     */
    private List<String> ignoreFiles = new ArrayList<>();

    /**
     * The same logger object is handed to clones, not a copy.
     */
    private GuidesHtmlLogger logger;

    public ReplaceAllDao() {

    }

    /**
     * Builds a fresh instance through setters. String and Boolean values are immutable, so sharing
     * them is harmless, while the logger is the same object. Only ignoreFiles gets a new list, so
     * adding to the clone's list leaves the original's untouched.
     */
    @Override
    public ReplaceAllDao clone() {
        ReplaceAllDao clonedObject = new ReplaceAllDao();
        clonedObject.setPath(this.getPath());
        clonedObject.setFindText(this.getFindText());
        clonedObject.setReplacetext(this.getReplacetext());
        clonedObject.setExact(this.getExact());
        clonedObject.setType(this.getType());
        clonedObject.setLogFileName(this.getLogFileName());
        clonedObject.setLogFilePath(this.getLogFilePath());
        clonedObject.setUser(this.getUser());
        clonedObject.setCreateVersion(this.getCreateVersion());
        clonedObject.setIgnoreVersion(this.getIgnoreVersion());
        clonedObject.setCheckoutFile(this.getCheckoutFile());
        clonedObject.setDirect(this.getDirect());
        clonedObject.setVersionComment(this.getVersionComment());
        clonedObject.setLogger(this.getLogger());
        clonedObject.setJobid(this.getJobid());
        clonedObject.setJobstatus(this.getJobstatus());
        clonedObject.setTotalOccurrences(this.getTotalOccurrences());
        clonedObject.setTotalFilesReplaced(this.getTotalFilesReplaced());
        clonedObject.setTotalReplaced(this.getTotalReplaced());
        clonedObject.setIgnoreFiles(new ArrayList<>(this.getIgnoreFiles()));

        return clonedObject;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFindText() {
        return findText;
    }

    public void setFindText(String findText) {
        this.findText = findText;
    }

    public String getReplacetext() {
        return replacetext;
    }

    public void setReplacetext(String replacetext) {
        this.replacetext = replacetext;
    }

    public Boolean getExact() {
        return exact;
    }

    /**
     * Unboxes exact, so exact must be non-null.
     */
    public String getExactString() {
        return this.exact ? "true" : FALSE;
    }

    public void setExact(Boolean exact) {
        this.exact = exact;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Boolean getCreateVersion() {
        return createVersion;
    }

    /**
     * Like getExactString, this needs createVersion to be non-null.
     */
    public String getCreateVersionString() {
        return this.createVersion ? "true" : FALSE;
    }

    public void setCreateVersion(Boolean createVersion) {
        this.createVersion = createVersion;
    }

    public Boolean getIgnoreVersion() {
        return ignoreVersion;
    }

    /**
     * Like getExactString, this needs ignoreVersion to be non-null.
     */
    public String getIgnoreVersionString() {
        return this.ignoreVersion ? "true" : FALSE;
    }

    public void setIgnoreVersion(Boolean ignoreVersion) {
        this.ignoreVersion = ignoreVersion;
    }

    public Boolean getCheckoutFile() {
        return checkoutFile;
    }

    public void setCheckoutFile(Boolean checkoutFile) {
        this.checkoutFile = checkoutFile;
    }

    public Boolean getDirect() {
        return direct;
    }

    public void setDirect(Boolean direct) {
        this.direct = direct;
    }

    public String getVersionComment() {
        return versionComment;
    }

    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    public String getJobid() {
        return jobid;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public String getJobstatus() {
        return jobstatus;
    }

    public void setJobstatus(String jobstatus) {
        this.jobstatus = jobstatus;
    }

    public long getTotalOccurrences() {
        return totalOccurrences;
    }

    public void setTotalOccurrences(long totalOccurrences) {
        this.totalOccurrences = totalOccurrences;
    }

    public String getIgnoreFilesString() {
        return ignoreFilesString;
    }

    public void setIgnoreFilesString(String ignoreFilesString) {
        this.ignoreFilesString = ignoreFilesString;
    }

    public List<String> getIgnoreFiles() {
        return ignoreFiles;
    }

    public void setIgnoreFiles(List<String> ignoreFiles) {
        this.ignoreFiles = ignoreFiles;
    }

    public GuidesHtmlLogger getLogger() {
        return logger;
    }

    public void setLogger(GuidesHtmlLogger logger) {
        this.logger = logger;
    }

    /**
     * A flag becomes true only for the exact lowercase string "true", so "TRUE" or "yes" gives
     * false, and a null flag string throws a NullPointerException. The DTO's ignoreCase feeds
     * ignoreVersion. User, log file fields, job id and status stay null for the caller to fill.
     */
    public static ReplaceAllDao convertReplaceAllDtoToReplaceAllDao(ReplaceAllDto replaceAllDto) {
        ReplaceAllDao replaceAllDao = new ReplaceAllDao();
        replaceAllDao.setPath(replaceAllDto.getPath());
        replaceAllDao.setFindText(replaceAllDto.getFindtext());
        replaceAllDao.setReplacetext(replaceAllDto.getReplacetext());
        replaceAllDao.setExact(replaceAllDto.getExact().equals("true"));
        replaceAllDao.setType(replaceAllDto.getType());
        replaceAllDao.setCreateVersion(replaceAllDto.getCreateVersion().equals("true"));
        replaceAllDao.setIgnoreVersion(replaceAllDto.getIgnoreCase().equals("true"));
        replaceAllDao.setCheckoutFile(replaceAllDto.getCheckoutFile().equals("true"));
        replaceAllDao.setDirect(replaceAllDto.getDirect().equals("true"));
        replaceAllDao.setVersionComment(replaceAllDto.getVersionComment());
        replaceAllDao.setIgnoreFilesString(replaceAllDto.getIgnoreFiles());
        return replaceAllDao;
    }

    /**
     * Copies the options field by field: ignorecase feeds ignoreVersion, eventId becomes jobid,
     * and the counters stay zero.
     */
    public static ReplaceAllDao getReplaceAllDaoFromJobOptions(ReplaceAllAsyncJobOptions jobOptions, ReplaceAllNotificationUtils.Status status) {
        ReplaceAllDao replaceAllDao = new ReplaceAllDao();
        replaceAllDao.setPath(jobOptions.getPath());
        replaceAllDao.setFindText(jobOptions.getFindText());
        replaceAllDao.setReplacetext(jobOptions.getReplacetext());
        replaceAllDao.setExact(jobOptions.getExact());
        replaceAllDao.setType(jobOptions.getType());
        replaceAllDao.setLogFileName(jobOptions.getLogFileName());
        replaceAllDao.setLogFilePath(jobOptions.getLogFilePath());
        replaceAllDao.setUser(jobOptions.getUser());
        replaceAllDao.setCreateVersion(jobOptions.getCreateversion());
        replaceAllDao.setIgnoreVersion(jobOptions.getIgnorecase());
        replaceAllDao.setCheckoutFile(jobOptions.getCheckoutfile());
        replaceAllDao.setDirect(jobOptions.getDirect());
        replaceAllDao.setVersionComment(jobOptions.getVersioncomment());
        replaceAllDao.setJobid(jobOptions.getEventId());
        // A null status leaves jobstatus null instead of failing.
        if(status != null) {
            replaceAllDao.setJobstatus(status.getStatus());
        }
        return replaceAllDao;
    }

    public long getTotalReplaced() {
        return totalReplaced;
    }

    public void setTotalReplaced(long totalReplaced) {
        this.totalReplaced = totalReplaced;
    }

    public long getTotalFilesReplaced() {
        return totalFilesReplaced;
    }

    public void setTotalFilesReplaced(long totalFilesReplaced) {
        this.totalFilesReplaced = totalFilesReplaced;
    }
}
