/*
 * Holds the options of a Replace All asynchronous job as Gson-annotated fields with defaults, and
 * each serialized name also serves as a job property key. A caller first injects GsonUtils through
 * one of the setGsonUtil overloads, since getJson, convertJsonToMap and convertMapToJson all go
 * through it. createJobOptionsFromProps and getOptionsFromJob serialize this object's defaults
 * into a per-instance map and then overlay either caller properties or Sling Job properties onto
 * it. getJobProperties returns that instance map, or the static map set by setJobProperties when
 * no instance map exists yet. convertMapToJson goes the other way, turning a property map back
 * into a new options object.
 */
package com.adobe.fmdita.xmleditor.dto;

import com.adobe.fmdita.service.OSGIServiceUtil;
import com.adobe.fmdita.xmleditor.async.ReplaceAllNotificationUtils;
import com.adobe.fmdita.xmleditor.utils.GsonUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.sling.event.jobs.Job;

public class ReplaceAllAsyncJobOptions {
    /**
     * Each serialized name is also the key that getOptionsFromJob looks up on the Sling job, so
     * renaming one changes which job property feeds the field.
     */
    @SerializedName("user")
    private String user = "";

    @SerializedName("path")
    private String path = "";

    @SerializedName("slingevent:jobTitle")
    private String jobtitle = "";

    @SerializedName("sendSuccessNotification")
    private Boolean sendSuccessNotification = true;

    @SerializedName("slingevent:created")
    private String created = "";

    @SerializedName("slingevent:finishedDate")
    private String finishedDate = "";

    @SerializedName("slingevent:eventId")
    private String eventId = "";

    @SerializedName("findText")
    private String findText = "";

    @SerializedName("replacetext")
    private String replacetext = "";

    /**
     * The initial values here become the starting map values, and their types decide how
     * getOptionsFromJob reads each key: String fields through getStringValueFromJob, Boolean
     * fields through getBooleanValueFromJob.
     */
    @SerializedName("exact")
    private Boolean exact = true;

    @SerializedName("type")
    private String type = "";

    @SerializedName("logFileName")
    private String logFileName = "";

    @SerializedName("logFilePath")
    private String logFilePath = "";

    @SerializedName("createVersion")
    private Boolean createversion = true;

    /**
     * The ignorecase field is written and read under the key ignoreVersion.
     */
    @SerializedName("ignoreVersion")
    private Boolean ignorecase = true;

    @SerializedName("checkoutFile")
    private Boolean checkoutfile = true;

    @SerializedName("direct")
    private Boolean direct = false;

    @SerializedName("operationType")
    private String operationType = "Replace All";

    @SerializedName("versionComment")
    private String versioncomment = "";

    @SerializedName("ignoreFilesString")
    private String ignoredfiles = "";

    /**
     * Static map set through setJobProperties. Instances built by createJobOptionsFromProps or
     * getOptionsFromJob keep their own map in instanceJobProperties instead.
     */
    private static HashMap<String, Object> jobProperties;

    /**
     * Transient, so under Gson's default exclusion rules it stays out of getJson output and an old
     * map is never folded into the one being rebuilt.
     */
    private transient HashMap<String, Object> instanceJobProperties;

    /**
     * Not transient, so once set it is serialized by getJson and shows up in maps built from that
     * JSON.
     */
    private ReplaceAllNotificationUtils.Status jobResult;

    /**
     * Must be set before getJson or any convert method runs, or those calls fail with a
     * NullPointerException.
     */
    private transient GsonUtils gsonUtils;

    /**
     * Shared by every instance whose instanceJobProperties is still null, so
     * updateDefaultProperties on such an instance writes into this one map.
     */
    public static void setJobProperties(HashMap<String, Object> jobProperties) {
        ReplaceAllAsyncJobOptions.jobProperties = jobProperties;
    }

    @VisibleForTesting
    public void setGsonUtil(GsonUtils gsonUtil){
        this.gsonUtils = gsonUtil;
    }
    /**
     * Looks the GsonUtils service up through OSGIServiceUtil instead of taking it from the caller.
     */
    public void setGsonUtil(){
        gsonUtils = OSGIServiceUtil.getService(ReplaceAllAsyncJobOptions.class, GsonUtils.class);

    }
    /**
     * Serializes the non-transient, non-static fields under their SerializedName keys.
     */
    public String getJson() {
        return gsonUtils.getGson().toJson(this);
    }

    /**
     * Gson maps JSON strings to String and JSON booleans to Boolean here, which is what
     * updatePropertiesFromJob tests with instanceof.
     */
    public HashMap convertJsonToMap(String json) {
        Type typeOfHashMap = new TypeToken<HashMap<String, Object>>() {}.getType();
        return gsonUtils.getGson().fromJson(json, typeOfHashMap);
    }

    /**
     * Round-trips the map through JSON so that Gson matches keys against the SerializedName
     * annotations. Unknown keys are dropped, missing keys keep their field defaults, and the
     * returned object has no GsonUtils set.
     */
    public ReplaceAllAsyncJobOptions convertMapToJson(HashMap<String, Object> properties) {
        String json = gsonUtils.getGson().toJson(properties);
        return gsonUtils.getGson().fromJson(json, ReplaceAllAsyncJobOptions.class);
    }

    /**
     * Only keys already present among the defaults are overlaid. For example, {path: "/content/a",
     * foo: 1} replaces the path entry and adds no foo entry.
     */
    public void createJobOptionsFromProps(HashMap<String, Object> properties) {
        instanceJobProperties = convertJsonToMap(getJson());
        updateDefaultProperties(properties);
    }

    /**
     * Works on getJobProperties, so without an earlier createJobOptionsFromProps or
     * getOptionsFromJob it edits the shared static map. One of the two maps must exist, and a null
     * properties map leaves every value unchanged.
     */
    public void updateDefaultProperties(HashMap<String, Object> properties) {
        for (Map.Entry<String, Object> entry : getJobProperties().entrySet()) {
            if (properties != null && properties.containsKey(entry.getKey())) {
                entry.setValue(properties.get(entry.getKey()));
            }
        }
    }

    /**
     * Returns null when neither map has been set.
     */
    public HashMap<String, Object> getJobProperties() {
        return instanceJobProperties != null ? instanceJobProperties : jobProperties;
    }

    public ReplaceAllNotificationUtils.Status getJobResult() {
        return jobResult;
    }

    public void setJobResult(ReplaceAllNotificationUtils.Status jobResult) {
        this.jobResult = jobResult;
    }

    /**
     * Rebuilds this instance's map from its defaults and overlays the values stored on the job.
     * The returned map belongs to this instance.
     */
    public HashMap<String, Object> getOptionsFromJob(Job job) {
        // Starting from getJson makes every field default a map entry, so the loop below knows
        // each key and its value type.
        instanceJobProperties = convertJsonToMap(getJson());
        instanceJobProperties = updatePropertiesFromJob(instanceJobProperties, job);

        return getJobProperties();
    }

    /**
     * A String entry is replaced by the job's value even when the job has none, which leaves null.
     * A Boolean entry falls back to true rather than to its field default, so direct, which
     * defaults to false, reads as true when the job lacks it. Other value types, and any entry
     * when job is null, stay as they are.
     */
    private HashMap updatePropertiesFromJob(HashMap<String, Object> jobProperties, Job job) {
        for (Map.Entry<String, Object> entry : jobProperties.entrySet()) {
            if (job != null && entry.getValue() instanceof String) {
                entry.setValue(getStringValueFromJob(job, entry.getKey()));
            } else if (job != null && entry.getValue() instanceof Boolean) {
                entry.setValue(getBooleanValueFromJob(job, entry.getKey(), true));
            }
        }
        return jobProperties;
    }

    /**
     * Returns defaultValue when the job yields no Boolean for key.
     */
    public static Boolean getBooleanValueFromJob(Job asyncJob, String key, Boolean defaultValue) {
        Boolean keyVal = asyncJob.getProperty(key, Boolean.class);
        if (keyVal != null) {
            return keyVal;
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns whatever the job gives for key, null included.
     */
    public static String getStringValueFromJob(Job asyncJob, String key) {
        return asyncJob.getProperty(key, String.class);
    }


    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getJobtitle() {
        return jobtitle;
    }

    public void setJobtitle(String jobtitle) {
        this.jobtitle = jobtitle;
    }

    public Boolean getSendSuccessNotification() {
        return sendSuccessNotification;
    }

    public void setSendSuccessNotification(Boolean sendSuccessNotification) {
        this.sendSuccessNotification = sendSuccessNotification;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getFinishedDate() {
        return finishedDate;
    }

    public void setFinishedDate(String finishedDate) {
        this.finishedDate = finishedDate;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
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

    public Boolean getCreateversion() {
        return createversion;
    }

    public void setCreateversion(Boolean createversion) {
        this.createversion = createversion;
    }

    public Boolean getIgnorecase() {
        return ignorecase;
    }

    public void setIgnorecase(Boolean ignorecase) {
        this.ignorecase = ignorecase;
    }

    public Boolean getCheckoutfile() {
        return checkoutfile;
    }

    public void setCheckoutfile(Boolean checkoutfile) {
        this.checkoutfile = checkoutfile;
    }

    public Boolean getDirect() {
        return direct;
    }

    public void setDirect(Boolean direct) {
        this.direct = direct;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getVersioncomment() {
        return versioncomment;
    }

    public void setVersioncomment(String versioncomment) {
        this.versioncomment = versioncomment;
    }

    public String getIgnoredfiles() {
        return ignoredfiles;
    }

    public void setIgnoredfiles(String ignoredfiles) {
        this.ignoredfiles = ignoredfiles;
    }
}
