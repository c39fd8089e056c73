/*
 * Exposes one shared fixed-size thread pool as an OSGi ExecutorService, with its size read from
 * configuration when the component activates. Every task method forwards to the inner pool created
 * in activate, so that pool must exist before any call reaches it. Callers cannot stop the pool:
 * shutdown, shutdownNow and awaitTermination always throw MethodNotAllowedException. Only the
 * component's own deactivate shuts the inner pool down. The config manager is injected through the
 * bind and unbind methods, and activate reads it.
 */
package com.adobe.dxml.common.executor;

import com.adobe.fmdita.service.ConfigManagerUtil;
import com.adobe.guides.core.exception.MethodNotAllowedException;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.osgi.framework.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(ExecutorService.class)
@Properties({
  @Property(name = Constants.SERVICE_DESCRIPTION, value = "Dxml Thread Pool"),
  @Property(name = Constants.SERVICE_VENDOR, value = "Adobe")
})
/**
 * Implements a global thread pool for the Dxml application.
 */
public class DxmlExecutorService implements ExecutorService {

    private static final Logger log = LoggerFactory.getLogger(DxmlExecutorService.class);

    @Reference
    private ConfigManagerUtil configManagerUtil;

    private ExecutorService executorService;

    // Runs when the component activates and builds the inner pool that every delegating method
    // uses. Until it runs, executorService is null and those methods throw NullPointerException.
    @Activate
    public void activate() {
        log.debug("Staring global thread pool for Dxml");
        // PropertiesUtil.toInteger falls back to 5 when the "dxml.threadPool.size" setting is
        // absent or cannot be read as an integer. So an unset configuration gives a pool of five
        // threads.
        int threadPoolSize =
                PropertiesUtil.toInteger(configManagerUtil.getConfig("dxml.threadPool.size"), 5);
        log.info("Starting thread pool with {} threads", threadPoolSize);
        executorService = Executors.newFixedThreadPool(threadPoolSize);
    }

    // Calls shutdown on the inner pool directly, not through this class's own shutdown. That is
    // why it works while the public shutdown throws. Already submitted tasks are still allowed to
    // finish.
    @Deactivate
    public void deactivate() {
        log.debug("Stopping Dxml thread pool");
        executorService.shutdown();
    }

    @Override
    public <T> Future<T> submit(final Callable<T> task) {
        log.debug("Submitting callable to dxml executor service");
        // Every submit and invoke method follows the same pattern: it logs at debug level and
        // returns the inner pool's result unchanged, including its Future and its exceptions.
        return executorService.submit(task);
    }

    @Override
    public <T> Future<T> submit(final Runnable task, final T result) {
        log.debug("Submitting runnable to dxml executor service with result");
        return executorService.submit(task, result);
    }

    @Override
    public Future<?> submit(final Runnable task) {
        log.debug("Submitting runnable to dxml executor service");
        return executorService.submit(task);
    }

    @Override
    public <T> List<Future<T>> invokeAll(final Collection<? extends Callable<T>> tasks)
            throws InterruptedException {
        log.debug("Invoking all tasks via dxml executor service");
        return executorService.invokeAll(tasks);
    }

    @Override
    public <T> List<Future<T>> invokeAll(
            final Collection<? extends Callable<T>> tasks,
            final long timeout,
            final TimeUnit unit)
            throws InterruptedException {
        log.debug("Invoking all tasks via dxml executor service with timeout");
        return executorService.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(final Collection<? extends Callable<T>> tasks)
            throws InterruptedException, ExecutionException {
        log.debug("Invoking any task via dxml executor service");
        return executorService.invokeAny(tasks);
    }

    @Override
    public <T> T invokeAny(
            final Collection<? extends Callable<T>> tasks,
            final long timeout,
            final TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        log.debug("Invoking any one task via dxml executor service with timeout");
        return executorService.invokeAny(tasks, timeout, unit);
    }

    @Override
    public void execute(final Runnable command) {
        // Unlike the submit methods, this method logs at info level, so every call to execute
        // leaves an info line in the log.
        log.info("Submitting task to executor service");
        executorService.execute(command);
    }

    @Override
    public boolean isShutdown() {
        return executorService.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executorService.isTerminated();
    }

    // Always throws, so no caller of the shared pool can stop it for everyone else. The pool ends
    // only through the component's deactivate.
    @Override
    public void shutdown() {
        log.warn("Dxml thread pool is bound to application execution. Cannot stop!");
        throw new MethodNotAllowedException("Cannot stop common thread pool");
    }

    @Override
    public List<Runnable> shutdownNow() {
        log.warn("Dxml thread pool is bound to application execution. Cannot stop now!");
        throw new MethodNotAllowedException("Cannot stop common thread pool");
    }

    @Override
    public boolean awaitTermination(final long timeout, final TimeUnit unit)
            throws InterruptedException {
        // Always throws without waiting, because the pool never terminates through this interface.
        throw new MethodNotAllowedException("Thread pool is app wide. Cannot be stopped");
    }

    // The OSGi runtime calls this to inject the ConfigManagerUtil that activate later reads.
    protected void bindConfigManagerUtil(final ConfigManagerUtil configManagerUtil) {
        this.configManagerUtil = configManagerUtil;
    }

    protected void unbindConfigManagerUtil(final ConfigManagerUtil util) {
        // The field is cleared only when the departing reference is the one currently held. This
        // stops an out-of-order unbind from erasing a newer binding.
        if (this.configManagerUtil == util) {
            this.configManagerUtil = null;
        }
    }
}
