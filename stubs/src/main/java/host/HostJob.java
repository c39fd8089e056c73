// The host stand-in's Sling job: a topic, its properties and the state the job manager keeps while it runs.
package host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;
import org.apache.sling.event.jobs.Job;

class HostJob implements Job {

    private final String topic;
    private final String id;
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    private final Calendar created = Calendar.getInstance();
    private final List<String> progressLog = new ArrayList<>();
    volatile JobState state = JobState.QUEUED;
    volatile boolean stopped;
    volatile int retryCount;
    final int retries;
    volatile Calendar started;
    volatile Calendar finished;
    volatile String resultMessage;
    volatile int progressSteps = -1;
    volatile int progressStep;
    volatile Calendar eta;
    volatile long due;

    HostJob(String topic, String id, Map<String, Object> props, int retries) {
        this.topic = topic;
        this.id = id;
        if (props != null) {
            props.forEach((k, v) -> {
                if (v != null) {
                    properties.put(k, v);
                }
            });
        }
        this.retries = getProperty(PROPERTY_JOB_RETRIES, retries);
        properties.put(PROPERTY_JOB_CREATED, created);
        // A job's properties hold its id too, as the host's jobs do.
        properties.put(org.apache.sling.event.jobs.NotificationConstants.NOTIFICATION_PROPERTY_JOB_ID, id);
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Object getProperty(String name) {
        return properties.get(name);
    }

    void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    @Override
    public Set<String> getPropertyNames() {
        return new TreeSet<>(properties.keySet());
    }

    @Override
    public <T> T getProperty(String name, Class<T> type) {
        return new ValueMapDecorator(properties).get(name, type);
    }

    @Override
    public <T> T getProperty(String name, T defaultValue) {
        return new ValueMapDecorator(properties).get(name, defaultValue);
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public int getNumberOfRetries() {
        return retries;
    }

    /**
     * Always "main" in this stub, whatever the topic, while Sling answers with the name of the
     * queue configured for the job's topic.
     */
    @Override
    public String getQueueName() {
        return "main";
    }

    /**
     * This stub gives a fixed name for both the target and the creating instance, where Sling
     * gives the Sling id of an instance.
     */
    @Override
    public String getTargetInstance() {
        return HostJobManager.INSTANCE;
    }

    @Override
    public Calendar getProcessingStarted() {
        return started;
    }

    @Override
    public Calendar getCreated() {
        return created;
    }

    @Override
    public String getCreatedInstance() {
        return HostJobManager.INSTANCE;
    }

    @Override
    public JobState getJobState() {
        return state;
    }

    @Override
    public Calendar getFinishedDate() {
        return finished;
    }

    @Override
    public String getResultMessage() {
        return resultMessage;
    }

    @Override
    public String[] getProgressLog() {
        synchronized (progressLog) {
            return progressLog.isEmpty() ? null : progressLog.toArray(new String[0]);
        }
    }

    void log(String line) {
        synchronized (progressLog) {
            progressLog.add(line);
        }
    }

    @Override
    public int getProgressStepCount() {
        return progressSteps;
    }

    @Override
    public int getFinishedProgressStep() {
        return progressStep;
    }

    @Override
    public Calendar getProgressETA() {
        return eta;
    }

    @Override
    public String toString() {
        return "Job " + id + " (" + topic + ", " + state + ")";
    }
}
