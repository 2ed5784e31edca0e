/*
 * Applies progress, state and result updates for one HMS task strictly one at a time, in the order
 * they were enqueued, through subclass hooks. The public update methods append an updater to a
 * FIFO deque and start draining it when idle. Each updater calls its do-hook and then a success
 * callback that polls the next one. A failure goes to updateFailed and the queue stops advancing,
 * while a final state ends processing by removing the mirrored task record instead of moving on.
 * All access to the queue and flags is synchronized on the instance.
 */
package com.vmware.hms.util.taskupdates;

import com.vmware.hms.db.repository.MirroredTaskRepository;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.util.TaskMirrorImpl;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Deque;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.aspectj.ConfigurableObject;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Configurable
public abstract class TaskInfoUpdater implements ConfigurableObject {

   public static final Logger log = LoggerFactory
         .getLogger(TaskInfoUpdater.class);

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   private MirroredTaskRepository mirroredTaskRepository;

   protected final String hmsTaskMoid;
   /**
    * Pending updaters are appended at the tail and polled from the head by handleNext.
    */
   protected final Deque<Runnable> updaters;
   /**
    * True while an updater is running, or after the queue has halted on a failure or a final
    * state; in either case new enqueues only wait in the queue.
    */
   protected boolean working = false;
   /**
    * Set when a running state is enqueued rather than when it is applied, so progress may be
    * queued directly behind it.
    */
   protected boolean taskStarted = false;

   public TaskInfoUpdater(String hmsTaskMoid) {
      updaters = new LinkedList<>();
      this.hmsTaskMoid = hmsTaskMoid;
   }

   public String getHmsTaskMoid() {
      return hmsTaskMoid;
   }

   public ServerRegistryHms getServerRegistry() {
      return serverRegistry;
   }

   public void setServerRegistry(ServerRegistryHms serverRegistry) {
      this.serverRegistry = serverRegistry;
   }

   public MirroredTaskRepository getMirroredTaskRepository() {
      return mirroredTaskRepository;
   }

   public void setMirroredTaskRepository(
         MirroredTaskRepository mirroredTaskRepository) {
      this.mirroredTaskRepository = mirroredTaskRepository;
   }

   @Transactional(propagation = Propagation.REQUIRES_NEW)
   public abstract void recordMirroredTaskInfo();

   public synchronized void updateProgress(int progress) {
      // Progress is rejected until updateState has been called with running at least once.
      if (!taskStarted) {
         throw new IllegalStateException("The task is not running");
      }
      updaters.addLast(new ProgressUpdater(progress));
      log.debug("Progress update enqueued for HMS task '" + hmsTaskMoid
            + "', Progress = " + progress);
      checkAndStartHandling();
   }

   public synchronized void updateState(TaskInfo.State state, Exception error) {
      updaters.addLast(new StateUpdater(state, error));
      log.debug("State update enqueued for HMS task '" + hmsTaskMoid
            + "', State = " + state);
      // Only running sets this flag, and no later state clears it.
      if (state == TaskInfo.State.running) {
         taskStarted = true;
      }
      checkAndStartHandling();
   }

   public synchronized void updateResult(
         final ManagedObjectReference result) {
      updaters.addLast(new ResultUpdater(result));
      // result must be non-null, because its value is read for this log line.
      log.debug("Result update enqueued for HMS task '" + hmsTaskMoid
            + "', Result = " + result.getValue());
      checkAndStartHandling();
   }

   private synchronized void resultUpdateSucceeded(
         ManagedObjectReference result) {
      log.debug("Result update succeeded for task '" + hmsTaskMoid
            + "'. Result = " + result.getValue());
      handleNext();
   }

   private synchronized void stateUpdateSucceeded(TaskInfo.State state) {
      log.debug("State update succeeded for task '" + hmsTaskMoid
            + "'. State = " + state);
      // A final state stops the chain because handleNext is not called, so working stays true and
      // anything queued afterwards is never run by this class.
      if (TaskMirrorImpl.isFinalState(state)) {
         tryRemoveMirroredTaskInfo();
      } else {
         handleNext();
      }
   }

   private synchronized void progressUpdateSucceeded(int progress) {
      log.debug("Progress update succeeded for task '" + hmsTaskMoid
            + "'. Progress = " + progress);
      handleNext();
   }

   protected abstract void updateFailed(Runnable updater, Exception error);

   /**
    * Called with the lock held after every enqueue; if working is already true, the new updater
    * waits its turn.
    */
   protected synchronized void checkAndStartHandling() {
      if (!working) {
         log.debug("Start processing updates for HMS task '" + hmsTaskMoid
               + "'");
         handleNext();
      }
   }

   /**
    * Runs the updater while holding the lock. On success its callback re-enters this method on the
    * same thread, so a run of synchronous updates drains the whole queue in one nested call chain.
    */
   private synchronized void handleNext() {
      final Runnable runnable = updaters.pollFirst();
      if (runnable != null) {
         working = true;
         runnable.run();
      } else {
         log.debug("Stopped processing for HMS task '" + hmsTaskMoid
               + "' because there are no more updates.");
         working = false;
      }
   }

   /**
    * Delete failures are logged and swallowed here, so the exception never reaches the updater's
    * catch block or updateFailed.
    */
   protected void tryRemoveMirroredTaskInfo() {
      try {
         removeMirroredTaskInfoInternal();
      } catch (Exception e) {
         log.error(
               "Failed to remove mirrored HMS task info:" + hmsTaskMoid, e);
      }
   }

   @Transactional(propagation = Propagation.REQUIRES_NEW)
   private void removeMirroredTaskInfoInternal() {
      getMirroredTaskRepository().removeById(hmsTaskMoid);
   }

   public abstract void resume();

   protected abstract void doUpdateProgress(int progress) throws Exception;

   protected abstract void doUpdateState(TaskInfo.State state, Exception error)
         throws Exception;

   protected abstract void doUpdateResult(final ManagedObjectReference result)
         throws Exception;

   public class ProgressUpdater implements Runnable {
      private final int progress;

      public ProgressUpdater(int progress) {
         this.progress = progress;
      }

      @Override
      public void run() {
         // If doUpdateProgress throws, the success callback is skipped, so the next update runs
         // only if updateFailed arranges it.
         try {
            doUpdateProgress(progress);
            progressUpdateSucceeded(progress);
         } catch (Exception e) {
            updateFailed(this, e);
         }
      }
   }

   public class StateUpdater implements Runnable {
      private final TaskInfo.State state;
      private final Exception error;

      public StateUpdater(TaskInfo.State state, Exception error) {
         this.state = state;
         this.error = error;
      }

      @Override
      public void run() {
         try {
            doUpdateState(state, error);
            stateUpdateSucceeded(state);
         } catch (Exception e) {
            updateFailed(this, e);
         }
      }
   }

   public class ResultUpdater implements Runnable {
      private final ManagedObjectReference result;

      public ResultUpdater(final ManagedObjectReference result) {
         this.result = result;
      }

      @Override
      public void run() {
         try {
            doUpdateResult(result);
            resultUpdateSucceeded(result);
         } catch (Exception e) {
            updateFailed(this, e);
         }
      }
   }
}
