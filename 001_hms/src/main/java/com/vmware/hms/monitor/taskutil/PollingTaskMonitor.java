/*
 * Polls a remote task's info and reports changes to listeners, retrying with exponential back-off
 * when a poll fails. doStart issues the first getInfo call with a GetTaskInfo callback, and each
 * completed callback schedules the next getInfo on the shared scheduler, so polling continues as a
 * chain of one-shot tasks rather than a fixed-rate loop. The volatile fields pollTask, lastInfo
 * and backOffExecution are shared between the callbacks and doStop.
 */
package com.vmware.hms.monitor.taskutil;

import com.vmware.jvsl.util.tasks.AbstractAsyncTaskMonitor;
import com.vmware.jvsl.util.tasks.AsyncProgressMonitor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.exception.RemoteException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.util.EqualityUtil;

import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.backoff.BackOffExecution;
import org.springframework.util.backoff.ExponentialBackOff;

/**
 * The monitor abstracts non-blocking polling and notifies registered listeners
 * of updates.
 *
 */
@Configurable
public abstract class PollingTaskMonitor<T, TaskInfo> extends AbstractAsyncTaskMonitor<T, TaskInfo> {

   private static final Logger LOGGER = LoggerFactory
         .getLogger(PollingTaskMonitor.class);

   /**
    * Delay in milliseconds between polls after a successful one.
    */
   private static final long POLL_INTERVAL = 1000;
   private static final long INITIAL_INTERVAL = 10000;
   private static final long MAX_INTERVAL = 120000;
   private static final long DEFAULT_REMOTE_CONNECTION_LOST_TIMEOUT = 600000;

   /**
    * Read from the "remote-task-timeout" property, defaulting to 600000 ms, and used as the
    * back-off's maximum elapsed time.
    */
   @Value("${remote-task-timeout:" + DEFAULT_REMOTE_CONNECTION_LOST_TIMEOUT
         + "}")
   private Long remoteConnectionLostTimeout;

   @Autowired
   @Qualifier("scheduledThreadPool")
   private ScheduledExecutorService scheduler;

   private volatile ExponentialBackOff expBackOff;
   private volatile Future<?> pollTask;

   private volatile TaskInfo lastInfo;

   private volatile BackOffExecution backOffExecution;

   /**
    * Spring's ExponentialBackOff multiplies each delay by its default 1.5, so the waits go 10000,
    * 15000, 22500 ms and so on, capped at 120000. nextBackOff returns STOP once the summed waits
    * reach maxInterval.
    */
   private static ExponentialBackOff createBackOff(long maxInterval) {
      ExponentialBackOff backOff = new ExponentialBackOff();
      backOff.setInitialInterval(INITIAL_INTERVAL);
      backOff.setMaxInterval(MAX_INTERVAL);
      backOff.setMaxElapsedTime(maxInterval);
      return backOff;
   }

   protected PollingTaskMonitor(ManagedObjectReference taskRef,
         AsyncProgressMonitor<TaskInfo> progressMonitor) {
      super(taskRef, progressMonitor);
   }

   @PostConstruct
   void init() {
      // Runs after injection because the timeout is a field; requireNonNull fails fast if the
      // property was not resolved.
      this.expBackOff = createBackOff(
            Objects.requireNonNull(remoteConnectionLostTimeout));
   }

   protected abstract void getInfo(com.vmware.vim.vmomi.core.Future<TaskInfo> future);

   protected void doStart() {
      getInfo(new GetTaskInfo());
   }

   protected void doStop() {
      Future<?> currentTask = this.pollTask;
      if (currentTask != null) {
         // Passing false cancels only a pending poll and never interrupts one already running.
         currentTask.cancel(false);
      }
   }

   /**
    * Only RemoteException is retried; any other fault ends polling unless a subclass overrides
    * this.
    */
   protected boolean isRetryableFault(Exception fault) {
      if (fault instanceof RemoteException) {
         return true;
      }

      return false;
   }

   private class GetTaskInfo extends BlockingFuture<TaskInfo> {

      @Override
      public void setException(Exception fault) {
         // Completes the future before any early return, so it is done even when the monitor has
         // stopped.
         super.setException(fault);

         if (isStopped()) {
            return;
         }

         if (!isRetryableFault(fault)) {
            LOGGER.warn("A non-retryable fault encountered polling task '{}'",
                  taskRef, fault);
            pushError(fault);
            return;
         }

         // A fresh back-off starts at the first fault after a success, because set clears this
         // field.
         if (backOffExecution == null) {
            backOffExecution = expBackOff.start();
         }

         long nextInterval = backOffExecution.nextBackOff();
         if (nextInterval == BackOffExecution.STOP) {
            LOGGER.warn("Exceeded max interval limit polling task '{}'", taskRef,
                  fault);
            pushError(fault);
            return;
         }

         LOGGER.warn(
               "A retryable fault encountered polling task '{}'. Next poll after '{}' milliseconds",
               taskRef, nextInterval, fault);

         pollTask = scheduler.schedule(() -> {
            getInfo(new GetTaskInfo());
         }, nextInterval, TimeUnit.MILLISECONDS);

         // doStop may have run between the first isStopped check and the assignment above,
         // cancelling the old pollTask, so the newly scheduled one is cancelled here.
         if (isStopped()) {
            pollTask.cancel(false);
         }
      }

      @Override
      public void set(TaskInfo ret) {
         super.set(ret);

         if (isStopped()) {
            return;
         }

         // A success resets the back-off so the next fault waits the initial 10000 ms again.
         backOffExecution = null;

         // Listeners get an update only when the info differs from the last one pushed, so
         // unchanged polls stay silent.
         if (!EqualityUtil.areEqual(lastInfo, ret)) {
            pushUpdate(ret);
            lastInfo = ret;
         }

         pollTask = scheduler.schedule(() -> {
            getInfo(new GetTaskInfo());
         }, POLL_INTERVAL, TimeUnit.MILLISECONDS);

         if (isStopped()) {
            pollTask.cancel(false);
         }
      }
   };
}
