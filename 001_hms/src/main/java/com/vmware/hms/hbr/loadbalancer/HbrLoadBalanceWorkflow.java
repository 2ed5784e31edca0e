/*
 * Computes rebalance recommendations for replication servers and carries them out as tracked move
 * tasks. go() collects each server's replications through HbrReplicationsStateProvider, asks the
 * strategy for a new assignment, and schedules a switchHbrServer call for every group whose target
 * differs from its current server. It then waits on all resulting local tasks while updateProgress
 * folds their individual progress into this task's progress. Any scheduling failure, task error or
 * timeout marks the whole task as errored; otherwise it succeeds.
 */
package com.vmware.hms.hbr.loadbalancer;

import com.vmware.hms.HmsTask;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.fault.HbrLoadbalancerFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;

@Configurable
public class HbrLoadBalanceWorkflow extends TaskRunnable {

   // How often to check for tasks completion
   private static final long MOVE_REPLICATIONS_INTERVAL = 100L;

   private static final Logger LOG = LoggerFactory.getLogger(HbrLoadBalanceWorkflow.class);

   @Autowired
   private HbrReplicationsStateProvider hbrReplicationsStateProvider;
   @Autowired
   private GroupFactory groupFactory;
   @Autowired
   private HmsTaskRepository taskRepo;
   /**
    * Per-group wait limit passed to switchHbrServer together with TimeUnit.MINUTES; defaults to
    * 60.
    */
   @Value("${hbr-loadbalancer-group-waiting-timeout-mins:60}")
   private long loadbalancerGroupWaitingTimeoutMins;
   /**
    * Overall limit for waiting on every move task, converted to milliseconds below: the default
    * 360 becomes 21,600,000 ms.
    */
   @Value("${hbr-loadbalancer-move-replications-timeout-mins:360}")
   private long moveReplicationsTimeoutMins;

   @Override
   public void go() throws Exception {
      task.setStateRunning();

      List<HbrReplicationsStateProvider.HbrReplicationsState> recommendations =
            getLoadBalancerStrategy().getRebalanceRecommendations(hbrReplicationsStateProvider.collectHbrReplicationsState());

      List<Future<ManagedObjectReference>> tasksFutures = new ArrayList<>();

      // Only the servers returned by the strategy are walked; each queue now also holds the groups
      // assigned to that server from other servers.
      for (HbrReplicationsStateProvider.HbrReplicationsState hbr : recommendations) {
         for (HbrReplicationsStateProvider.GroupState groupState : hbr.getGroupStateQueue()) {
            // no need to move replications that are already on suggested HBR server
            if (groupState.getCurrentHbrServerMoid().equals(groupState.getNewHbrServerMoid())) {
               continue;
            }

            SecondaryGroupImpl<?, ?> secondaryGroup = (SecondaryGroupImpl<?, ?>) groupFactory.loadSecondaryGroup(groupState.getGroupMoid());
            Future<ManagedObjectReference> moveToFuture = new BlockingFuture<>();
            // The target is the server whose queue holds the group; the filter is built with
            // configuredCheck false, so the group does not have to be initially configured at
            // switch time, and the future receives the reference of the created move task.
            secondaryGroup.switchHbrServer(new MoRef<>(HbrServer.class, hbr.getHbrServerMoid()),
                  loadbalancerGroupWaitingTimeoutMins, TimeUnit.MINUTES, true,
                  HbrReplicationsStateProvider.getGroupsToRebalanceFilter(false),
                  moveToFuture);
            tasksFutures.add(moveToFuture);
         }
      }

      long exceptionCount = 0L;
      Map<String, Integer> taskMoidProgressMap = new HashMap<>();
      // Futures are awaited one by one; a failure is counted and logged rather than thrown, so the
      // moves that did get scheduled are still awaited, and every task key starts at progress 0.
      for (Future<ManagedObjectReference> taskFuture : tasksFutures) {
         try {
            taskMoidProgressMap.put(taskFuture.get().getValue(), 0);
         } catch (InterruptedException | ExecutionException e) {
            exceptionCount++;
            LOG.error("Error during HBR loadbalancer move task scheduling", e);
         }
      }
      // Blocks until all scheduled task keys finish or the timeout passes, polling every
      // MOVE_REPLICATIONS_INTERVAL ms and reporting each progress change to updateProgress.
      TaskInfo[] taskInfos = HmsTask.waitLocalTasks(taskRepo,
            (taskId, progress, state) -> updateProgress(taskMoidProgressMap, taskId, progress),
            moveReplicationsTimeoutMins * 60 * 1000,
            MOVE_REPLICATIONS_INTERVAL,
            taskMoidProgressMap.keySet().toArray(new String[0]));

      // Each task that did not succeed adds one to the error count: an errored task contributes
      // its own fault, any other state gets a new HmsMethodFault naming the timeout, and every
      // fault is logged.
      exceptionCount += Arrays.stream(taskInfos)
            .filter(taskInfo -> taskInfo.getState() != TaskInfo.State.success)
            .map(taskInfo -> (taskInfo.getState() == TaskInfo.State.error)
                  ? taskInfo.getError()
                  : new HmsMethodFault(
                  "Task " + taskInfo.getKey() + " was not completed in " + moveReplicationsTimeoutMins +
                        " minutes. Task state: " + taskInfo.getState()))
            .peek(e -> LOG.error("Error during HBR loadbalancer execution", e))
            .count();

      // Scheduling and task errors are reported as one generic fault; the individual causes are
      // only in the log.
      if (exceptionCount > 0) {
         HbrLoadbalancerFault fault = new HbrLoadbalancerFault();
         fault.setOriginalMessage("There have been errors during HBR loadbalancer execution, " +
               "please refer HMS log for detailed information.");

         task.setStateError(fault);
      } else {
         task.setStateSuccess();
      }
   }

   @SuppressWarnings("UnusedParameters")
   private void updateProgress(Map<String, Integer> taskMoidProgressMap, String taskId, Integer progress) {
      if (taskMoidProgressMap.isEmpty()) {
         task.updateProgress(100);
         return;
      } else if (progress == null || progress == 0) {
         return;
      }

      taskMoidProgressMap.put(taskId, progress);
      int totalProgress = 0;
      for (int taskProgress : taskMoidProgressMap.values()) {
         totalProgress += taskProgress;
      }
      task.updateProgress(totalProgress / taskMoidProgressMap.size());
   }

   /**
    * A new ReplicationCountStrategy is created on every call; no other strategy is chosen here.
    */
   private Strategy getLoadBalancerStrategy() {
      return new ReplicationCountStrategy();
   }

   public interface Strategy {
      List<HbrReplicationsStateProvider.HbrReplicationsState> getRebalanceRecommendations(
            List<HbrReplicationsStateProvider.HbrReplicationsState> replicationsStates);
   }


   @Override
   protected String getTaskInfo() {
      // Adds both timeout settings to the base task description.
      return new StringBuilder(super.getTaskInfo())
                                            .append("; loadbalancerGroupWaitingTimeoutMins: ")
                                            .append(loadbalancerGroupWaitingTimeoutMins)
                                            .append("; moveReplicationsTimeoutMins: ")
                                            .append(moveReplicationsTimeoutMins).toString();
   }

}
