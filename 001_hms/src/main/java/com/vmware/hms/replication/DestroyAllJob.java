/*
 * Runs as a task that destroys every replication group on the local server, either the outgoing
 * (primary) groups or the incoming (secondary) ones, and reports combined progress and outcome. go
 * fetches all groups at once, creates a result slot per group, starts each destroy asynchronously
 * with a DestroyFuture, then schedules a TaskMonitor. The future callbacks fill in each slot's
 * server task or an error. The monitor polls those tasks every 500 ms until none is running. The
 * results map is the state shared by the job thread, the callbacks and the monitor thread.
 */
package com.vmware.hms.replication;

import com.vmware.hms.HmsTaskManager;
import com.vmware.hms.fault.FaultFactory;
import com.vmware.hms.net.HmsServer;
import com.vmware.hms.net.HmsServerView;
import com.vmware.hms.net.ServerRegistryHms;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.ExecutorSelector;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.hms.util.AsyncFuture;
import com.vmware.hms.vlsi.SynchronousFuture;
import com.vmware.jvsl.util.Exceptions;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.ReplicaManager;
import com.vmware.vim.binding.hms.ReplicationManager;
import com.vmware.vim.binding.hms.fault.HmsRuntimeFault;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public class DestroyAllJob extends TaskRunnable {
   private static final Logger log = LoggerFactory.getLogger(DestroyAllJob.class);
   private static final int SUBTASK_CHECK_INTERVAL = 500;

   @Autowired
   private ReplicationManager replicationManager;

   @Autowired
   private ReplicaManager replicaManager;

   @Autowired
   protected GroupFactory groupFactory;

   @Autowired
   protected HmsTaskManager taskManager;

   @Autowired
   private ServerRegistryHms serverRegistry;

   @Autowired
   protected ExecutorSelector executorSelector;

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService scheduledThreadPool;

   @Resource(name = "localHmsServerGuid")
   private String localHmsServerGuid;

   private final boolean preserveReplicaDisks;
   /**
    * One slot per group, keyed by group reference. It is a synchronized map because the job
    * thread, the future callbacks and the monitor thread all reach it.
    */
   private final Map<ManagedObjectReference, TaskResult> results;
   private final boolean destroyPrimaryGroups;
   private HmsServerView hmsServerView;
   /**
    * Volatile so that the monitor thread, which cancels it, sees the handle set by the job thread.
    */
   private volatile ScheduledFuture<?> taskMonitorFuture;
   private int overallTaskProgress;

   public DestroyAllJob(boolean destroyPrimaryGroups, boolean preserveReplicaDisks) {
      this.destroyPrimaryGroups = destroyPrimaryGroups;
      this.preserveReplicaDisks = preserveReplicaDisks;
      this.results = Collections.synchronizedMap(new HashMap<ManagedObjectReference, TaskResult>());
   }

   /**
    * Resolves the local HMS server's admin view, which is later used to build Task stubs from
    * returned task references; any failure here becomes an HmsRuntimeFault.
    */
   @PostConstruct
   protected void init() {
      try {
         HmsServer localHms = serverRegistry.getHmsServer(UUID.fromString(localHmsServerGuid));
         hmsServerView = (HmsServerView) localHms.getAdminView();
      } catch (Exception e) {
         throw FaultFactory
               .newHmsRuntimeFault("Error getting local HMS view", e);
      }
   }

   @Override
   public void go() throws Exception {
      log.info("Start destroy all replications job.");
      try {
         this.task.setStateRunning();

         Future<Group.GroupPage> fGroupPage = new SynchronousFuture<Group.GroupPage>();
         if (destroyPrimaryGroups) {
            // Offset 0 with page size Integer.MAX_VALUE requests every group in one call, so the
            // get() below yields the whole list.
            replicationManager.getOutgoingReplicationPage(null, 0, Integer.MAX_VALUE, null, null, fGroupPage);
         } else {
            replicaManager.getIncomingReplicationPage(null, 0, Integer.MAX_VALUE, null, null, fGroupPage);
         }
         Group.GroupPage groupsPage = fGroupPage.get();

         // With nothing to destroy, the job succeeds at once and no monitor is scheduled.
         if (groupsPage == null || groupsPage.groups == null || groupsPage.groups.length == 0) {
            this.task.setStateSuccess();
            return;
         }

         // Every slot is created before any destroy starts, because the DestroyFuture callbacks
         // fetch their slot and synchronize on it, which would throw on a missing entry.
         for (ManagedObjectReference groupRef : groupsPage.groups) {
            results.put(groupRef, new TaskResult());
         }

         for (ManagedObjectReference groupRef : groupsPage.groups) {
            Future<ManagedObjectReference> fTask = new DestroyFuture(groupRef);
            try {
               log.debug("Start destroy group task for group: " + groupRef.getValue());
               Group group = destroyPrimaryGroups ? groupFactory.loadPrimaryGroup(groupRef.getValue())
                     : groupFactory.loadSecondaryGroup(groupRef.getValue());
               group.destroy(preserveReplicaDisks, fTask);
            } catch (Exception e) {
               // A group that fails to load or to start destroying is handed to its future as an
               // exception, so the loop goes on with the remaining groups.
               fTask.setException(e);
            }
         }
         // The job is not finished here; TaskMonitor sets success or error once all destroys have
         // ended.
         startMonitoringDestroyTasks();
      } catch (Exception e) {
         log.error("Exception while executing " + Exceptions.getCurrentMethodName(), e);

         // Cancels a monitor that may already have been scheduled before marking the job failed.
         stopMonitoringDestroyTasks();
         this.task.setStateError(FaultFactory.unpackFault(e));
      }
   }

   private void startMonitoringDestroyTasks() {
      log.debug("Start monitoring destroy sub-tasks");
      TaskMonitor tasksMonitor = new TaskMonitor();
      // The first check runs after 500 ms, and each later check runs 500 ms after the previous one
      // ends.
      taskMonitorFuture = scheduledThreadPool.scheduleWithFixedDelay(tasksMonitor,
            SUBTASK_CHECK_INTERVAL,  SUBTASK_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
   }

   /**
    * Cancels without interrupting a check in progress and clears the handle, so a second call does
    * nothing.
    */
   private void stopMonitoringDestroyTasks() {
      if (taskMonitorFuture != null) {
         synchronized (taskMonitorFuture) {
            if (taskMonitorFuture != null && !taskMonitorFuture.isCancelled()) {
               log.debug("Stop monitoring destroy sub-tasks");
               taskMonitorFuture.cancel(false);
               taskMonitorFuture = null;
            }
         }
      }
   }

   @Override
   protected String getTaskInfo() {
      return new StringBuilder(super.getTaskInfo()).append("; destroyPrimaryGroups: ")
            .append(destroyPrimaryGroups).append("; preserveReplicaDisks: ").append(preserveReplicaDisks).toString();
   }

   private class TaskMonitor implements Runnable {
      @Override
      public void run() {
         int numRunningTasks = checkTasks();
         // When nothing is running, the job fails with the ids of all failed groups as its
         // message, or succeeds if none failed.
         if (numRunningTasks == 0 && task != null) {
            stopMonitoringDestroyTasks();
            String taskErrorMessage = getErrorMessage();
            if (StringUtils.isNotBlank(taskErrorMessage)) {
               HmsRuntimeFault ex = FaultFactory.newHmsRuntimeFault(taskErrorMessage);
               task.setStateError(ex);
            } else {
               task.setStateSuccess();
            }
            log.info("Destroy all replications job completed.");
         } else if (task != null) {
            int numTasks = results.size();
            // Rounded percentage of finished groups. With 8 groups and 3 still running, 5 / 8 =
            // 0.625 gives 63. The task is updated only when this value changes.
            int taskProgress = Math.min(Math.round(((float) (numTasks - numRunningTasks) / numTasks) * 100), 100);
            if (overallTaskProgress != taskProgress) {
               overallTaskProgress = taskProgress;
               task.updateProgress(overallTaskProgress);
               log.debug("Destroy all replications overall task progress updated to: " + overallTaskProgress);
            }
         }
      }

      /**
       * Polls each unfinished slot and returns how many are still running. A slot without a task
       * counts as running, because its destroy call has not yet delivered a task reference. A
       * success or error state on the server marks the slot complete, and an error also stores the
       * fault's class name. Any other state leaves the slot running.
       */
      private int checkTasks() {
         int runningTasks = 0;

         Iterator<Entry<ManagedObjectReference, TaskResult>> iter = results.entrySet().iterator();
         while (iter.hasNext()) {
            TaskResult taskResult = iter.next().getValue();
            try {
               if (taskResult.isCompleted) {
                  continue;
               } else if (taskResult.task == null) {
                  runningTasks++;
                  continue;
               }

               synchronized (taskResult) {
                  taskResult.taskInfo = taskResult.task.getInfo();
                  TaskInfo.State taskState = taskResult.taskInfo.getState();
                  if (taskState.equals(TaskInfo.State.success)) {
                     log.debug("Destroy operation succeeded for group: " +
                           taskResult.taskInfo.getEntity());
                     taskResult.isCompleted = true;
                  } else if (taskState.equals(TaskInfo.State.error)) {
                     log.debug("Destroy operation failed for group: " +
                           taskResult.taskInfo.getEntity());
                     taskResult.isCompleted = true;
                     taskResult.errorMessage = taskResult.taskInfo.getError().getClass().getName();
                  } else {
                     runningTasks++;
                     continue;
                  }
               }
            } catch (Exception e) {
               // If the task info cannot be read, the slot is closed with the exception's class
               // name, so one unreachable task cannot keep the job running forever.
               log.error("Cannot check task: " + taskResult.task._getRef(), e);
               taskResult.isCompleted = true;
               taskResult.errorMessage = e.getClass().getName();
            }
         }

         return runningTasks;
      }

      /**
       * Joins the ids of groups whose slots hold an error, separated by commas, so failures of A
       * and C give "A,C". Returns an empty string when all destroys succeeded.
       */
      private String getErrorMessage() {
         StringBuilder errorBuilder = new StringBuilder();
         for (Entry<ManagedObjectReference, TaskResult> entry : results.entrySet()) {
            TaskResult taskResult = entry.getValue();
            synchronized (taskResult) {
               if (StringUtils.isNotBlank(taskResult.errorMessage)) {
                  errorBuilder.append(entry.getKey().getValue());
                  errorBuilder.append(",");
               }
            }
         }

         // Remove the very last ","
         if (errorBuilder.length() > 0 &&
               errorBuilder.lastIndexOf(",") == (errorBuilder.length() - 1)) {
            errorBuilder.deleteCharAt(errorBuilder.length() - 1);
         }

         return errorBuilder.toString();
      }
   }

   /**
    * Completion callback for one group's destroy call; it records the outcome in that group's
    * slot.
    */
   private class DestroyFuture extends AsyncFuture<ManagedObjectReference> {
      private final ManagedObjectReference groupRef;

      private DestroyFuture(ManagedObjectReference groupRef) {
         this.groupRef = groupRef;
      }

      /**
       * Marks the slot complete with the exception's class name, or "error" when no exception is
       * given.
       */
      @Override
      protected void onError(Exception e) {
         log.error("Destroy operation failed for group: " + groupRef.getValue());
         TaskResult taskResult = results.get(groupRef);
         synchronized (taskResult) {
            taskResult.isCompleted = true;
            taskResult.errorMessage = e != null ? e.getClass().getName() : "error";
         }
      }

      /**
       * Turns the returned task reference into a Task stub through the local admin view. If that
       * fails, the slot is closed with an error; otherwise the monitor starts polling the stub.
       */
      @Override
      protected void onSuccess(ManagedObjectReference taskRef) {
         Task task = null;
         try {
            task = (Task) hmsServerView.createStub(Task.class, taskRef);
         } catch (Exception e) {
            log.error("Error while creating task on destroy operation for group: " + groupRef, e);
         }

         TaskResult taskResult = results.get(groupRef);
         synchronized (taskResult) {
            taskResult.task = task;
            if (task == null) {
               taskResult.isCompleted = true;
               taskResult.errorMessage = "Could not get destroy task";
            }
         }
      }
   }

   /**
    * Per-group outcome. task and isCompleted are volatile because checkTasks reads them without a
    * lock while the future callbacks write them on other threads.
    */
   private static class TaskResult {
      private volatile Task task;
      private volatile boolean isCompleted;
      private TaskInfo taskInfo;
      private String errorMessage;
   }
}
