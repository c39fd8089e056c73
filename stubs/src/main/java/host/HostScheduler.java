// The host stand-in's Sling scheduler: runs Runnables and scheduler Jobs now, at a date, every period (seconds, as
// Sling counts) a number of times or for ever, or by a cron expression (read with the Quartz CronExpression that the
// Sling scheduler jar carries), on a ScheduledExecutorService. Services registered as Runnable or scheduler Job with
// scheduler.period or scheduler.expression are scheduled the same way while they stay registered.
package host;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.apache.sling.commons.scheduler.Job;
import org.apache.sling.commons.scheduler.JobContext;
import org.apache.sling.commons.scheduler.ScheduleOptions;
import org.apache.sling.commons.scheduler.Scheduler;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HostScheduler implements Scheduler {

    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);
    private static final String WHITEBOARD = "(|(scheduler.period=*)(scheduler.expression=*))";

    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "host-scheduler");
        t.setDaemon(true);
        return t;
    });

    /** When and how often a job runs. */
    private static final class Options implements ScheduleOptions {
        Date at;
        int times = 1;
        long period;
        String expression;
        String name;
        Map<String, Serializable> config;

        @Override
        public ScheduleOptions config(Map<String, Serializable> config) {
            this.config = config;
            return this;
        }

        @Override
        public ScheduleOptions name(String name) {
            this.name = name;
            return this;
        }

        @Override
        public ScheduleOptions canRunConcurrently(boolean flag) {
            // The flag is ignored. A task still never overlaps itself, because its next run is
            // planned only after the current run returns, even where Sling's scheduler would allow
            // concurrent runs.
            return this;
        }

        @Override
        public ScheduleOptions onLeaderOnly(boolean flag) {
            // Leader, single-instance and instance-id limits are all ignored, so the job always
            // runs on this host, where Sling's scheduler would skip instances that do not match.
            return this;
        }

        @Override
        public ScheduleOptions onSingleInstanceOnly(boolean flag) {
            return this;
        }

        @Override
        public ScheduleOptions onInstancesOnly(String[] ids) {
            return this;
        }

        @Override
        public ScheduleOptions threadPoolName(String name) {
            // The pool name is ignored, so every job shares the one two-thread pool created above.
            return this;
        }
    }

    /** One scheduled job: runs, then plans its next run until its times are used up or it is unscheduled. */
    private final class Task implements Runnable {
        final Options options;
        final Object job;
        volatile ScheduledFuture<?> future;
        int left;

        Task(Object job, Options options) {
            this.job = job;
            this.options = options;
            this.left = options.times;
        }

        void plan(long delayMillis) {
            future = pool.schedule(this, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
        }

        @Override
        public void run() {
            try {
                if (job instanceof Job) {
                    ((Job) job).execute(new JobContext() {
                        @Override
                        public String getName() {
                            return options.name;
                        }

                        @Override
                        public Map<String, Serializable> getConfiguration() {
                            return options.config == null ? Map.of() : options.config;
                        }
                    });
                } else {
                    ((Runnable) job).run();
                }
            } catch (Throwable e) {
                log.error("scheduled job {} failed", options.name, e);
            }
            if (tasks.get(options.name) != this) {
                return;
            }
            if (options.expression != null) {
                plan(nextCron(options.expression).getTime() - System.currentTimeMillis());
            } else if (left < 0 || --left > 0) {
                // The next run is planned only when this one ends, so the period counts from each
                // run's end. Sling's Quartz triggers fire at fixed intervals from the start time
                // instead.
                plan(options.period * 1000);
            } else {
                tasks.remove(options.name, this);
            }
        }
    }

    HostScheduler(BundleContext context) {
        try {
            context.addServiceListener(event -> whiteboard(context, event.getServiceReference(), event.getType()), WHITEBOARD);
            ServiceReference<?>[] present = context.getServiceReferences((String) null, WHITEBOARD);
            if (present != null) {
                for (ServiceReference<?> ref : present) {
                    whiteboard(context, ref, ServiceEvent.REGISTERED);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Runnable or Job service with scheduler.period (seconds) or scheduler.expression runs while registered. */
    private void whiteboard(BundleContext context, ServiceReference<?> ref, int eventType) {
        Object name = ref.getProperty(PROPERTY_SCHEDULER_NAME);
        String key = name != null ? name.toString() : "service." + ref.getProperty("service.id");
        if (eventType == ServiceEvent.UNREGISTERING) {
            unschedule(key);
            return;
        }
        if (eventType != ServiceEvent.REGISTERED) {
            return;
        }
        Object service = context.getService(ref);
        if (!(service instanceof Runnable) && !(service instanceof Job)) {
            return;
        }
        // Only the expression, period and immediate properties are read; scheduler.concurrent and
        // scheduler.runOn have no effect here.
        Object expression = ref.getProperty(PROPERTY_SCHEDULER_EXPRESSION);
        Object period = ref.getProperty(PROPERTY_SCHEDULER_PERIOD);
        Options options;
        if (expression != null && !expression.toString().trim().isEmpty()) {
            options = (Options) EXPR(expression.toString().trim());
        } else if (period != null) {
            long seconds = Long.parseLong(period.toString().trim());
            boolean immediate = Boolean.parseBoolean(String.valueOf(ref.getProperty(PROPERTY_SCHEDULER_IMMEDIATE)));
            options = (Options) (immediate ? NOW(-1, seconds)
                    : AT(new Date(System.currentTimeMillis() + seconds * 1000), -1, seconds));
        } else {
            return;
        }
        schedule(service, options.name(key));
    }

    @Override
    public boolean schedule(Object job, ScheduleOptions scheduleOptions) {
        Options options = (Options) scheduleOptions;
        if (!(job instanceof Runnable) && !(job instanceof Job)) {
            throw new IllegalArgumentException("Job object is neither a Runnable nor a Job: " + job);
        }
        if (options.name == null) {
            options.name = job.getClass().getName() + "." + UUID.randomUUID();
        }
        unschedule(options.name);
        Task task = new Task(job, options);
        tasks.put(options.name, task);
        if (options.expression != null) {
            task.plan(nextCron(options.expression).getTime() - System.currentTimeMillis());
        } else {
            task.plan(options.at == null ? 0 : options.at.getTime() - System.currentTimeMillis());
        }
        return true;
    }

    private static Date nextCron(String expression) {
        try {
            return new CronExpression(expression).getNextValidTimeAfter(new Date());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Invalid cron expression " + expression, e);
        }
    }

    @Override
    public boolean unschedule(String name) {
        Task task = name == null ? null : tasks.remove(name);
        if (task != null && task.future != null) {
            task.future.cancel(false);
        }
        return task != null;
    }

    @Override
    public ScheduleOptions NOW() {
        return new Options();
    }

    @Override
    public ScheduleOptions NOW(int times, long period) {
        Options options = new Options();
        options.times = times;
        options.period = period;
        return options;
    }

    @Override
    public ScheduleOptions AT(Date date) {
        Options options = new Options();
        options.at = date;
        return options;
    }

    @Override
    public ScheduleOptions AT(Date date, int times, long period) {
        Options options = (Options) NOW(times, period);
        options.at = date;
        return options;
    }

    @Override
    public ScheduleOptions EXPR(String expression) {
        nextCron(expression);
        Options options = new Options();
        options.expression = expression;
        return options;
    }

    @Override
    public void addJob(String name, Object job, Map<String, Serializable> config, String expression, boolean concurrent) {
        schedule(job, EXPR(expression).name(name).config(config));
    }

    @Override
    public void addPeriodicJob(String name, Object job, Map<String, Serializable> config, long period, boolean concurrent) {
        // The concurrent argument is passed on but dropped, as with canRunConcurrently.
        addPeriodicJob(name, job, config, period, concurrent, false);
    }

    @Override
    public void addPeriodicJob(String name, Object job, Map<String, Serializable> config, long period, boolean concurrent,
            boolean startImmediate) {
        Date first = new Date(System.currentTimeMillis() + (startImmediate ? 0 : period * 1000));
        schedule(job, AT(first, -1, period).name(name).config(config));
    }

    @Override
    public void fireJob(Object job, Map<String, Serializable> config) {
        schedule(job, NOW().config(config));
    }

    @Override
    public boolean fireJob(Object job, Map<String, Serializable> config, int times, long period) {
        return schedule(job, NOW(times, period).config(config));
    }

    @Override
    public void fireJobAt(String name, Object job, Map<String, Serializable> config, Date date) {
        schedule(job, AT(date).name(name).config(config));
    }

    @Override
    public boolean fireJobAt(String name, Object job, Map<String, Serializable> config, Date date, int times, long period) {
        return schedule(job, AT(date, times, period).name(name).config(config));
    }

    @Override
    public void removeJob(String name) {
        if (!unschedule(name)) {
            throw new NoSuchElementException("No job with name " + name);
        }
    }

    void close() {
        pool.shutdownNow();
    }
}
