// The host stand-in's Sling job manager: keeps every job it is given (finished ones too, so callers can read their
// state and result back by id and by their own state), and runs each on a small thread pool with the JobExecutor or JobConsumer service whose
// job.topics match its topic (exact, "a/b/*" one level below, "a/b/**" any depth, "*" all). Failed jobs are retried
// as Sling's main queue does (10 retries, 2 s apart, unless the job says otherwise); a job no consumer takes stays
// queued until one registers.
package host;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.Job.JobState;
import org.apache.sling.event.jobs.JobBuilder;
import org.apache.sling.event.jobs.JobManager;
import org.apache.sling.event.jobs.Queue;
import org.apache.sling.event.jobs.ScheduledJobInfo;
import org.apache.sling.event.jobs.Statistics;
import org.apache.sling.event.jobs.TopicStatistics;
import org.apache.sling.event.jobs.consumer.JobConsumer;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs live only in this map's memory and stay there once finished, while Sling stores them in the
 * repository and cleans old history up. All topics share one pool of four threads rather than
 * Sling's configured queues.
 */
class HostJobManager implements JobManager {

    static final String INSTANCE = "host-stand-in";
    private static final Logger log = LoggerFactory.getLogger(HostJobManager.class);
    private static final int RETRIES = 10;
    private static final long RETRY_DELAY = 2000;

    private final BundleContext context;
    private final Map<String, HostJob> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "host-jobs");
        t.setDaemon(true);
        return t;
    });

    HostJobManager(BundleContext context) {
        this.context = context;
        // jobs that found no consumer are offered again as consumers come
        pool.scheduleWithFixedDelay(this::offerQueued, 1, 1, TimeUnit.SECONDS);
    }

    @Override
    public Job addJob(String topic, Map<String, Object> properties) {
        String id = new java.text.SimpleDateFormat("yyyy/M/d/H/m").format(new java.util.Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + "_" + jobs.size();
        HostJob job = new HostJob(topic, id, properties, RETRIES);
        jobs.put(id, job);
        offer(job);
        return job;
    }

    @Override
    public JobBuilder createJob(String topic) {
        return new JobBuilder() {
            private Map<String, Object> props;

            @Override
            public JobBuilder properties(Map<String, Object> props) {
                this.props = props;
                return this;
            }

            @Override
            public Job add() {
                return addJob(topic, props);
            }

            @Override
            public Job add(List<String> errors) {
                // This stub never fills the errors list and always adds the job, while Sling's
                // builder writes the reasons into the list and returns null when a job cannot be
                // added.
                return addJob(topic, props);
            }

            @Override
            public ScheduleBuilder schedule() {
                // one-time schedules ("at"): the job is added when its time comes; no caller reads the returned info
                return new ScheduleBuilder() {
                    private java.util.Date date;

                    @Override
                    public ScheduleBuilder at(java.util.Date at) {
                        date = at;
                        return this;
                    }

                    @Override
                    public ScheduledJobInfo add() {
                        if (date == null) {
                            throw new UnsupportedOperationException("periodic scheduled jobs");
                        }
                        pool.schedule(() -> addJob(topic, props), Math.max(0, date.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                        // This stub returns null instead of the ScheduledJobInfo that Sling gives
                        // back, and getScheduledJobs never lists the pending job.
                        return null;
                    }

                    @Override
                    public ScheduledJobInfo add(List<String> errors) {
                        return add();
                    }

                    @Override
                    public ScheduleBuilder suspend() {
                        // In this stub, suspend, hourly, daily, weekly, monthly, yearly and cron
                        // all throw UnsupportedOperationException, whereas Sling supports periodic
                        // and suspended schedules.
                        throw new UnsupportedOperationException("periodic scheduled jobs");
                    }

                    @Override
                    public ScheduleBuilder hourly(int minute) {
                        return suspend();
                    }

                    @Override
                    public ScheduleBuilder daily(int hour, int minute) {
                        return suspend();
                    }

                    @Override
                    public ScheduleBuilder weekly(int day, int hour, int minute) {
                        return suspend();
                    }

                    @Override
                    public ScheduleBuilder monthly(int day, int hour, int minute) {
                        return suspend();
                    }

                    @Override
                    public ScheduleBuilder yearly(int month, int day, int hour, int minute) {
                        return suspend();
                    }

                    @Override
                    public ScheduleBuilder cron(String expression) {
                        return suspend();
                    }
                };
            }
        };
    }

    @Override
    public Job getJobById(String id) {
        return id == null ? null : jobs.get(id);
    }

    @Override
    public Job getJob(String topic, Map<String, Object> template) {
        Collection<Job> found = findJobs(QueryType.ALL, topic, 1, template);
        return found.isEmpty() ? null : found.iterator().next();
    }

    @Override
    @SafeVarargs
    public final Collection<Job> findJobs(QueryType type, String topic, long limit, Map<String, Object>... templates) {
        List<Job> found = jobs.values().stream()
                .filter(job -> topic == null || topic.equals(job.getTopic()))
                .filter(job -> isOfType(job.state, type))
                .filter(job -> matches(job, templates))
                .sorted((a, b) -> a.getCreated().compareTo(b.getCreated()))
                .collect(Collectors.toList());
        return limit > 0 && found.size() > limit ? new ArrayList<>(found.subList(0, (int) limit)) : found;
    }

    private static boolean isOfType(JobState state, QueryType type) {
        switch (type) {
            case ALL: // as in Sling: the queued and active jobs
                return state == JobState.ACTIVE || state == JobState.QUEUED;
            case ACTIVE:
            case QUEUED:
            case SUCCEEDED:
            case STOPPED:
            case GIVEN_UP:
            case ERROR:
            case DROPPED:
                return state.name().equals(type.name());
            case HISTORY:
                return state != JobState.ACTIVE && state != JobState.QUEUED;
            case CANCELLED:
                return state == JobState.STOPPED || state == JobState.GIVEN_UP || state == JobState.ERROR
                        || state == JobState.DROPPED;
            default:
                return false;
        }
    }

    /** A job matches when it has every property of one of the templates (no templates: every job). */
    private static boolean matches(Job job, Map<String, Object>[] templates) {
        if (templates == null || templates.length == 0) {
            return true;
        }
        for (Map<String, Object> template : templates) {
            if (template != null && template.entrySet().stream()
                    .allMatch(e -> Objects.equals(String.valueOf(e.getValue()), String.valueOf(job.getProperty(e.getKey()))))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean removeJobById(String id) {
        HostJob job = jobs.remove(id);
        if (job != null) {
            job.stopped = true;
        }
        return true;
    }

    @Override
    public void stopJobById(String id) {
        HostJob job = jobs.get(id);
        if (job != null) {
            job.stopped = true;
            synchronized (job) {
                if (job.state == JobState.QUEUED) {
                    finish(job, JobState.STOPPED, null);
                }
            }
        }
    }

    @Override
    public Job retryJobById(String id) {
        HostJob job = jobs.get(id);
        if (job != null && job.state != JobState.ACTIVE && job.state != JobState.QUEUED) {
            job.stopped = false;
            job.state = JobState.QUEUED;
            offer(job);
        }
        return job;
    }

    private void offerQueued() {
        jobs.values().stream().filter(job -> job.state == JobState.QUEUED && !job.stopped).forEach(this::offer);
    }

    private void offer(HostJob job) {
        Object consumer = consumerFor(job.getTopic());
        if (consumer == null) {
            return;
        }
        synchronized (job) {
            if (job.state != JobState.QUEUED || job.stopped || System.currentTimeMillis() < job.due) {
                return;
            }
            job.state = JobState.ACTIVE;
        }
        pool.execute(() -> run(job, consumer));
    }

    private void run(HostJob job, Object consumer) {
        job.started = Calendar.getInstance();
        job.setProperty(Job.PROPERTY_JOB_STARTED_TIME, job.started);
        Context context = new Context(job);
        JobExecutionResult result;
        try {
            if (consumer instanceof JobExecutor) {
                result = ((JobExecutor) consumer).process(job, context);
            } else {
                JobConsumer.JobResult r = ((JobConsumer) consumer).process(job);
                // No async handler is put in the job's properties here, unlike Sling, which passes
                // one under JobConsumer.PROPERTY_JOB_ASYNC_HANDLER. A JobConsumer that answers
                // ASYNC therefore leaves its job ACTIVE, and the job is never finished.
                result = r == JobConsumer.JobResult.OK ? context.result().succeeded()
                        : r == JobConsumer.JobResult.CANCEL ? context.result().cancelled()
                        : r == JobConsumer.JobResult.ASYNC ? null : context.result().failed();
            }
        } catch (Throwable e) {
            log.error("job {} failed", job, e);
            result = context.result().message(String.valueOf(e)).failed();
        }
        if (result != null) {
            done(job, result);
        }
    }

    private void done(HostJob job, JobExecutionResult result) {
        if (job.stopped) {
            finish(job, JobState.STOPPED, result.getMessage());
        } else if (result.succeeded()) {
            finish(job, JobState.SUCCEEDED, result.getMessage());
        } else if (result.cancelled()) {
            finish(job, JobState.ERROR, result.getMessage());
        } else if (job.retryCount < job.retries) {
            job.retryCount++;
            job.setProperty(Job.PROPERTY_JOB_RETRY_COUNT, job.retryCount);
            job.resultMessage = result.getMessage();
            long delay = result.getRetryDelayInMs() != null ? result.getRetryDelayInMs()
                    : job.getProperty(Job.PROPERTY_JOB_RETRY_DELAY, RETRY_DELAY);
            job.due = System.currentTimeMillis() + delay;
            job.state = JobState.QUEUED;
            pool.schedule(() -> offer(job), delay, TimeUnit.MILLISECONDS);
        } else {
            finish(job, JobState.GIVEN_UP, result.getMessage());
        }
    }

    private static void finish(HostJob job, JobState state, String message) {
        job.resultMessage = message;
        job.finished = Calendar.getInstance();
        job.setProperty(Job.PROPERTY_FINISHED_DATE, job.finished);
        job.setProperty(Job.PROPERTY_RESULT_MESSAGE, message);
        job.state = state;
        log.debug("{} finished: {}", job, message);
    }

    /** The executor or consumer for the topic: an exact topic first, then "a/b/*", "a/b/**", "*". */
    private Object consumerFor(String topic) {
        Object best = null;
        int bestRank = Integer.MAX_VALUE;
        for (Class<?> type : List.of(JobExecutor.class, JobConsumer.class)) {
            Collection<? extends ServiceReference<?>> refs;
            try {
                refs = context.getServiceReferences(type, null);
            } catch (Exception e) {
                continue;
            }
            for (ServiceReference<?> ref : refs) {
                for (String pattern : strings(ref.getProperty(JobConsumer.PROPERTY_TOPICS))) {
                    int rank = rank(pattern, topic);
                    if (rank < bestRank) {
                        bestRank = rank;
                        best = context.getService(ref);
                    }
                }
            }
        }
        return best;
    }

    private static int rank(String pattern, String topic) {
        if (pattern.equals(topic)) {
            return 0;
        }
        if (pattern.endsWith("/*") && topic.startsWith(pattern.substring(0, pattern.length() - 1))
                && topic.indexOf('/', pattern.length() - 1) < 0) {
            return 1;
        }
        if (pattern.endsWith("/**") && topic.startsWith(pattern.substring(0, pattern.length() - 2))) {
            return 2;
        }
        return "*".equals(pattern) ? 3 : Integer.MAX_VALUE;
    }

    static List<String> strings(Object value) {
        if (value instanceof String[]) {
            List<String> list = new ArrayList<>();
            for (String s : (String[]) value) {
                list.addAll(strings(s));
            }
            return list;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().flatMap(v -> strings(v).stream()).collect(Collectors.toList());
        }
        if (value == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (String s : value.toString().split(",")) {
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /** What an executor sees of its job while it runs. */
    private final class Context implements JobExecutionContext {
        private final HostJob job;

        Context(HostJob job) {
            this.job = job;
        }

        @Override
        public void asyncProcessingFinished(JobExecutionResult result) {
            done(job, result);
        }

        @Override
        public boolean isStopped() {
            return job.stopped;
        }

        @Override
        public void initProgress(int steps, long eta) {
            job.progressSteps = steps;
            job.progressStep = 0;
            updateProgress(eta);
            job.setProperty(Job.PROPERTY_JOB_PROGRESS_STEPS, steps);
        }

        @Override
        public void incrementProgressCount(int steps) {
            job.progressStep += steps;
            job.setProperty(Job.PROPERTY_JOB_PROGRESS_STEP, job.progressStep);
        }

        @Override
        public void updateProgress(long eta) {
            if (eta > 0) {
                Calendar when = Calendar.getInstance();
                when.setTimeInMillis(System.currentTimeMillis() + eta * 1000);
                job.eta = when;
                job.setProperty(Job.PROPERTY_JOB_PROGRESS_ETA, when);
            }
        }

        @Override
        public void setProperty(String name, Object value) {
            job.setProperty(name, value);
        }

        @Override
        public void log(String message, Object... args) {
            job.log(args == null || args.length == 0 ? message : MessageFormat.format(message, args));
            job.setProperty(Job.PROPERTY_JOB_PROGRESS_LOG, job.getProgressLog());
        }

        @Override
        public ResultBuilder result() {
            return new ResultBuilder() {
                private String message;

                @Override
                public ResultBuilder message(String message) {
                    this.message = message;
                    return this;
                }

                @Override
                public JobExecutionResult succeeded() {
                    return outcome(1, null);
                }

                @Override
                public JobExecutionResult failed() {
                    return outcome(0, null);
                }

                @Override
                public JobExecutionResult failed(long retryDelayInMs) {
                    return outcome(0, retryDelayInMs);
                }

                @Override
                public JobExecutionResult cancelled() {
                    return outcome(-1, null);
                }

                private JobExecutionResult outcome(int kind, Long delay) {
                    String text = message;
                    return new JobExecutionResult() {
                        @Override
                        public boolean succeeded() {
                            return kind == 1;
                        }

                        @Override
                        public boolean cancelled() {
                            return kind == -1;
                        }

                        @Override
                        public boolean failed() {
                            return kind == 0;
                        }

                        @Override
                        public String getMessage() {
                            return text;
                        }

                        @Override
                        public Long getRetryDelayInMs() {
                            return delay;
                        }
                    };
                }
            };
        }
    }

    // Statistics, queues and scheduled jobs: no caller uses them.

    @Override
    public Statistics getStatistics() {
        // This stub throws where Sling returns its job statistics. getTopicStatistics below gives
        // an empty list.
        throw new UnsupportedOperationException("job statistics");
    }

    @Override
    public Iterable<TopicStatistics> getTopicStatistics() {
        return Collections.emptyList();
    }

    @Override
    public Queue getQueue(String name) {
        // This stub gives null for every name, even the main queue, and getQueues lists none,
        // whereas Sling returns its configured queues.
        return null;
    }

    @Override
    public Iterable<Queue> getQueues() {
        return Collections.emptyList();
    }

    @Override
    public Collection<ScheduledJobInfo> getScheduledJobs() {
        // This stub always gives an empty list, even while one-time schedules from createJob are
        // pending, unlike Sling, which lists its scheduled jobs.
        return Collections.emptyList();
    }

    @Override
    @SafeVarargs
    public final Collection<ScheduledJobInfo> getScheduledJobs(String topic, long limit, Map<String, Object>... templates) {
        return Collections.emptyList();
    }

    void close() {
        pool.shutdownNow();
    }
}
