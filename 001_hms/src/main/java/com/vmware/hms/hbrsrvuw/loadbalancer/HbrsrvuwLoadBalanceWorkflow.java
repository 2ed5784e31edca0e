/*
 * Runs one replication rebalancing pass as a task. It asks a strategy for target servers and
 * starts a server switch for every group whose target differs from its current server. It then
 * collects the resulting subtask references and waits on them, averaging their progress into this
 * task. Finally it marks the task failed if any switch failed to schedule or finish. The volatile
 * isCancelled flag is checked between phases and before each switch; a cancel that arrives after
 * every switch has been requested does not shorten the wait.
 */
package com.vmware.hms.hbrsrvuw.loadbalancer;

import com.vmware.hms.HmsTask;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HmsTaskRepository;
import com.vmware.hms.replication.SecondaryGroupImpl;
import com.vmware.hms.server.GroupFactory;
import com.vmware.hms.task.TaskRunnable;
import com.vmware.jvsl.util.MoRef;
import com.vmware.vim.binding.hms.Group;
import com.vmware.vim.binding.hms.fault.HbrLoadbalancerFault;
import com.vmware.vim.binding.hms.fault.HmsMethodFault;
import com.vmware.vim.binding.hms.remote.HbrServer;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.beans.factory.annotation.Value;

/**
 * Workflow which performs replication rebalancing.
 * <p>
 * It calls an appropriate load balancer strategy to determine new position of
 * specified replications. Then it runs switchHbrServer workflow for each
 * replication.
 */
@Configurable
public class HbrsrvuwLoadBalanceWorkflow extends TaskRunnable {

   /**
    * Polling interval passed to waitLocalTasks, whose timeout argument is computed in
    * milliseconds.
    */
   private static final long MOVE_REPLICATIONS_INTERVAL = 100L;
   private static final String MOVE_TASK_SCHEDULING_ALERT = "Error during Hbrsrvuw loadbalancer move task scheduling";
   private static final String MOVE_TASK_EXECUTION_ALERT = "Error during Hbrsrvuw loadbalancer execution";

   /**
    * Group factory.
    */
   @Autowired
   private GroupFactory groupFactory;

   /**
    * The hms task repository.
    */
   @Autowired
   private HmsTaskRepository taskRepo;

   /**
    * The group waiting timeout minutes.
    */
   @Value("${hbr-loadbalancer-group-waiting-timeout-mins:60}")
   private long loadbalancerGroupWaitingTimeoutMins;

   /**
    * The move replications timeout minutes.
    */
   @Value("${hbr-loadbalancer-move-replications-timeout-mins:360}")
   private long moveReplicationsTimeoutMins;

   /**
    * Used only when building the strategy, in seconds (default 600), unlike the two minute-based
    * timeouts above.
    */
   @Value("${hbr-loadbalancer-healthy-move-timeout-sec:600}")
   private long moveHealthyReplicationsTimeoutSec;

   /**
    * Whether only broken replications should be rebalanced.
    */
   private final boolean rebalanceBrokenOnly;

   /**
    * Set when the workflow has been cancelled.
    */
   private volatile boolean isCancelled = false;
   private static final Logger LOG = LoggerFactory.getLogger(HbrsrvuwLoadBalanceWorkflow.class);

   /**
    * Filter which determines which replication could be moved.
    */
   public static final Predicate<SecondaryGroupEntity> rebalancerFilter = group -> {
      // A group qualifies only if every condition holds; for example, a group that is configuring
      // or already moved is rejected. The filter is handed to each switchHbrServer call.
      return group.isInitiallyConfigured() //
            && !group.isAlreadyRecovered() //
            && !group.isCommitted() //
            && !group.isRecoveryInProgress() //
            && !group.isTestRecoveryComplete() //
            && !group.isTestCleanupInProgress() //
            && Group.CommonInfo.ConfigurationState.inprogress != group.getConfigurationState() //
            && Group.Status.configuring != group.getGroupStatus() //
            && !group.isMoved(); //
   };

   /**
    * Constructor.
    *
    * @param rebalanceBrokenOnly  Whether only broken replications should be rebalanced.
    */
   public HbrsrvuwLoadBalanceWorkflow(boolean rebalanceBrokenOnly) {
      // Decides only which strategy is built; the move logic below treats every recommendation
      // alike.
      this.rebalanceBrokenOnly = rebalanceBrokenOnly;
   }

   @Override
   public void go() {
      // The early returns below leave the task in the running state; success or error is set only
      // at the end of reconfigure.
      task.setStateRunning();

      HbrsrvuwLoadBalanceStrategy loadBalancerStrategy = getLoadBalancerStrategy();

      // The flag is volatile, so a cancel() from another thread is seen at each check.
      if (isCancelled) {
         LOG.warn("Skipping calculating loadbalancer recommendations.");
         return;
      }
      List<HbrsrvuwLoadBalanceStrategy.Hbrsrvuw> recommendations = loadBalancerStrategy.getRecommendations();

      if (isCancelled) {
         LOG.warn("Skipping reconfiguring replication groups according to loadbalancer recommendations.");
         return;
      }
      reconfigure(recommendations);
   }

   /**
    * Reconfigurate specified replications in all specified hbrsrvuws.
    *
    * @param hbrsrvuws
    */
   private void reconfigure(List<HbrsrvuwLoadBalanceStrategy.Hbrsrvuw> hbrsrvuws) {
      // Flattens the groups of all servers and sorts them by ascending priority, so priority
      // values 3, 1, 2 are requested in the order 1, 2, 3.
      List<HbrsrvuwLoadBalanceStrategy.Group> groups = hbrsrvuws.stream() //
            .flatMap(hbrsrvuw -> hbrsrvuw.groups.stream()) //
            .sorted(Comparator.comparingInt(item -> item.priority)) //
            .collect(Collectors.toList());

      List<Future<ManagedObjectReference>> tasksFutures = new ArrayList<>();
      for (int i = 0; i < groups.size(); i++) {
         HbrsrvuwLoadBalanceStrategy.Group group = groups.get(i);
         // Groups whose recommended server equals their current one add no future and are not
         // waited on.
         if (group.initialHbr.equals(group.hbrsrvuw)) {
            // no need to move replication
            continue;
         }

         // After a cancel, switches already requested are still awaited and their results still
         // decide the task outcome.
         if (isCancelled) {
            LOG.warn("Skipping groups movement: " + groups.subList(i, groups.size()));
            break;
         }
         SecondaryGroupImpl<?, ?> secondaryGroup = (SecondaryGroupImpl<?, ?>) groupFactory.loadSecondaryGroup(group.id);
         // Completed by switchHbrServer with the reference of the move subtask, which is waited on
         // below.
         Future<ManagedObjectReference> moveToFuture = new BlockingFuture<>();
         // The waiting timeout is given in minutes (default 60), and rebalancerFilter decides
         // whether the group may be moved.
         secondaryGroup.switchHbrServer(//
               new MoRef(HbrServer.class, group.hbrsrvuw.id), //
               loadbalancerGroupWaitingTimeoutMins, TimeUnit.MINUTES, //
               true, rebalancerFilter, moveToFuture);

         tasksFutures.add(moveToFuture);
      }

      // Counts both scheduling failures and subtasks that did not end in success.
      long exceptionCount = 0;
      Map<String, Integer> taskMoidProgressMap = new HashMap<String, Integer>();
      for (Future<ManagedObjectReference> taskFuture : tasksFutures) {
         try {
            // Blocks until the switch is scheduled; a failed future is counted and left out of the
            // map, so that move is not waited on.
            ManagedObjectReference taskMoRef = taskFuture.get();
            taskMoidProgressMap.put(taskMoRef.getValue(), 0);
         } catch (InterruptedException | ExecutionException e) {
            exceptionCount++;
            LOG.error(MOVE_TASK_SCHEDULING_ALERT, e);
         }
      }
      // The timeout is in milliseconds: the default 360 minutes gives 60 * 1000 * 360 =
      // 21,600,000. Because moveReplicationsTimeoutMins is a long, the product is a long and does
      // not overflow.
      TaskInfo[] taskInfos = HmsTask.waitLocalTasks(taskRepo, (taskId, progress, state) -> {
         updateProgress(taskMoidProgressMap, taskId, progress);
      } , 60 * 1000 * moveReplicationsTimeoutMins, MOVE_REPLICATIONS_INTERVAL,
            taskMoidProgressMap.keySet().toArray(new String[0]));

      // Every non-success subtask counts as one failure. Errored tasks report their own fault; any
      // other state, such as one still running at the timeout, gets a built fault naming the
      // state. peek only logs each fault.
      exceptionCount += Arrays.stream(taskInfos) //
            .filter(taskInfo -> (taskInfo.getState() != TaskInfo.State.success)) //
            .map(taskInfo -> {
               if (taskInfo.getState() == TaskInfo.State.error) {
                  return taskInfo.getError();
               } else {
                  return new HmsMethodFault(("Task " + taskInfo.getKey() + " was not completed in "
                        + moveReplicationsTimeoutMins) + " minutes. Task state: " + taskInfo.getState());
               }
            }) //
            .peek(moveFault -> LOG.error(MOVE_TASK_EXECUTION_ALERT, moveFault)) //
            .count();

      // Any number of failures yields one generic fault, and the details are only in the log.
      if (exceptionCount > 0) {
         HbrLoadbalancerFault fault = new HbrLoadbalancerFault();
         fault.setOriginalMessage(
               "There have been errors during Hbrsrvuw loadbalancer execution, please refer HMS log for detailed information.");
         task.setStateError(fault);
      } else {
         task.setStateSuccess();
      }
   }

   /**
    * Updates the Hbrsrvuw load balance workflow task's progress.
    *
    * @param taskMoidProgressMap The Map containing moRef of the subtasks and their progress.
    * @param taskId              The taskId of the subtask whose progress changed.
    * @param progress            The progress of the subtask whose progress changed.
    */
   private void updateProgress(Map<String, Integer> taskMoidProgressMap, String taskId, Integer progress) {
      // With no subtasks to track, progress jumps straight to 100.
      if (taskMoidProgressMap.isEmpty()) {
         task.updateProgress(100);
         return;
      }

      // Entries start at 0, so a null or zero report changes nothing and is ignored.
      if (progress == null || progress == 0) {
         return;
      }

      taskMoidProgressMap.put(taskId, progress);
      int totalProgress = 0;
      for (Integer taskProgress : taskMoidProgressMap.values()) {
         totalProgress += taskProgress;
      }

      // Integer average over all tracked subtasks: progress values 100, 50 and 0 give 150 / 3 =
      // 50.
      task.updateProgress(totalProgress / taskMoidProgressMap.size());
   }

   /**
    * Gets the load balance strategy to use for the current invocation of
    * load balance.
    *
    * @return The instance of a load balance strategy.
    */
   private HbrsrvuwLoadBalanceStrategy getLoadBalancerStrategy() {
      // A fresh strategy is built for each run, using the current flag and timeout.
      return new ReplicationCountLoadBalanceStrategy(rebalanceBrokenOnly, moveHealthyReplicationsTimeoutSec);
   }

   /**
    * Only sets the flag; in-flight switches and the wait for their subtasks are not interrupted.
    */
   public void cancel() {
      isCancelled = true;
      LOG.warn(HbrsrvuwLoadBalanceWorkflow.class.getSimpleName() + " was cancelled.");
   }

   @Override
   protected String getTaskInfo() {
      // Adds both minute-based timeouts to the base task description.
      StringBuilder sb = new StringBuilder(super.getTaskInfo());
      sb.append("; loadbalancerGroupWaitingTimeoutMins: ");
      sb.append(loadbalancerGroupWaitingTimeoutMins);
      sb.append("; moveReplicationsTimeoutMins: ");
      sb.append(moveReplicationsTimeoutMins);
      return sb.toString();
   }

}
