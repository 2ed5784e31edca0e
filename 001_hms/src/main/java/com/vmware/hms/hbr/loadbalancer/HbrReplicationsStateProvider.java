/*
 * Builds a snapshot of every registered replication server together with the groups it currently
 * holds, for use by the load balancer. collectHbrReplicationsState reads all secondary groups and
 * servers inside a read-only transaction, groups the groups by server, and produces one
 * HbrReplicationsState per server holding only the groups the rebalance filter admits, ordered by
 * their average LWD traffic from LwdTrafficStorage. The strategy then mutates these states in
 * place, rewriting counts, queues and each GroupState's target server, so the snapshot is both
 * input and output of a rebalance. getGroupsToRebalanceFilter is shared with the workflow, which
 * applies it again, without the configuration check, when it switches servers.
 */
package com.vmware.hms.hbr.loadbalancer;

import com.vmware.hms.db.entities.HbrServerEntity;
import com.vmware.hms.db.entities.SecondaryGroupEntity;
import com.vmware.hms.db.repository.HbrServerRepository;
import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.vim.binding.hms.Group;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class HbrReplicationsStateProvider {

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private LwdTrafficStorage lwdTrafficStorage;
   @Autowired
   private HbrServerRepository hbrServerRepository;

   /**
    * Gathers current information about all registered {@link HbrServerEntity}s and their replications.
    *
    * @return a collection of HBR Servers with their replications sorted by LWD usage of each replication.
    */
   @Transactional(readOnly = true)
   public List<HbrReplicationsState> collectHbrReplicationsState() {
      Map<HbrServerEntity, List<SecondaryGroupEntity>> hbrGroupMap =
            secondaryGroupRepository.list().stream().collect(Collectors.groupingBy(SecondaryGroupEntity::getHbrServer));

      // Servers that hold no groups are added with an empty list so that they still appear in the
      // result and can receive groups.
      hbrServerRepository.list().forEach(hbr -> hbrGroupMap.computeIfAbsent(hbr, e -> Collections.emptyList()));

      return hbrGroupMap.entrySet().stream()
                        .map(element -> {
                           Map.Entry<HbrServerEntity, List<SecondaryGroupEntity>> entry =
                                 element;
                           HbrServerEntity hbrServer = entry.getKey();
                           List<SecondaryGroupEntity> groups = entry.getValue();
                           // Only eligible groups enter the queue, and reverseOrder puts the group
                           // with the highest average LWD at its head; the current and new server
                           // are both set to the server's VM moid, so a group the strategy does
                           // not move keeps identical values.
                           PriorityQueue<GroupState> groupState = groups.stream()
                                                                        .filter(getGroupsToRebalanceFilter(true))
                                                                        .map(group -> new GroupState(
                                                                              group.getMoValue(),
                                                                              hbrServer.getVmMoId(),
                                                                              hbrServer.getVmMoId(),
                                                                              lwdTrafficStorage.getAverageLwdTraffic(group.getMoValue())))
                                                                        .collect(
                                                                              Collectors.toCollection(
                                                                                    () -> new PriorityQueue<>(
                                                                                          Collections.reverseOrder())));
                           // The LWD total covers only the queued, eligible groups, while the
                           // count includes every group that is not already recovered: five groups
                           // with one recovered and one committed give a count of 4 but a queue of
                           // 3.
                           return new HbrReplicationsState(
                                 hbrServer.getUuid(),
                                 hbrServer.getMoValue(),
                                 groupState.stream().mapToDouble(h -> h.averageLwd).sum(),
                                 (int) hbrGroupMap.get(hbrServer).stream()
                                                  .filter(g -> !g.isAlreadyRecovered()).count(),
                                 groupState,
                                 hbrServer.isDecommissioned());
                        })
                        .collect(Collectors.toList());
   }

   /**
    * Gives a filter to filter a list of {@link SecondaryGroupEntity} initially configured entities suitable for
    * rebalancing.
    *
    * @param configuredCheck
    *       true if groups are required to be initially configured, false otherwise
    * @return filter for admissible {@link SecondaryGroupEntity}s.
    */
   public static Predicate<SecondaryGroupEntity> getGroupsToRebalanceFilter(boolean configuredCheck) {
      // A group qualifies only if none of the recovery, test, cleanup, configuring or moved states
      // apply; with configuredCheck false the initially-configured requirement is dropped.
      return group -> (!configuredCheck || group.isInitiallyConfigured())
            && !group.isAlreadyRecovered()
            && !group.isCommitted()
            && !group.isRecoveryInProgress()
            && !group.isTestRecoveryComplete()
            && !group.isTestCleanupInProgress()
            && Group.CommonInfo.ConfigurationState.inprogress != group.getConfigurationState()
            && Group.Status.configuring != group.getGroupStatus()
            && !group.isMoved();
   }

   /**
    * See {@link #collectHbrReplicationsState()}
    */
   static final List doCollectHbrReplicationsState(HbrReplicationsStateProvider hbrReplicationsStateProvider) {
      // Performs the same computation as collectHbrReplicationsState, but reads the repositories
      // and traffic storage through the provider passed in and carries no transaction annotation
      // of its own.
      Map<HbrServerEntity, List<SecondaryGroupEntity>> hbrGroupMap =
            hbrReplicationsStateProvider.secondaryGroupRepository.list().stream()
                                                                 .collect(Collectors.groupingBy(SecondaryGroupEntity::getHbrServer));
      hbrReplicationsStateProvider.hbrServerRepository.list()
                                                      .forEach(hbr -> hbrGroupMap.computeIfAbsent(hbr, e -> Collections.emptyList()));
      return hbrGroupMap.entrySet().stream()
                        .map(element -> {
                           Map.Entry<HbrServerEntity, List<SecondaryGroupEntity>> entry =
                                 element;
                           HbrServerEntity hbrServer = entry.getKey();
                           List<SecondaryGroupEntity> groups = entry.getValue();
                           PriorityQueue<GroupState> groupState = groups.stream()
                                                                        .filter(getGroupsToRebalanceFilter(true))
                                                                        .map(group -> new GroupState(
                                                                              group.getMoValue(),
                                                                              hbrServer.getVmMoId(),
                                                                              hbrServer.getVmMoId(),
                                                                              hbrReplicationsStateProvider.lwdTrafficStorage.getAverageLwdTraffic(
                                                                                    group.getMoValue())))
                                                                        .collect(
                                                                              Collectors.toCollection(
                                                                                    () -> new PriorityQueue<>(
                                                                                          Collections.reverseOrder())));
                           return new HbrReplicationsState(
                                 hbrServer.getUuid(),
                                 hbrServer.getMoValue(),
                                 groupState.stream().mapToDouble(h -> h.averageLwd).sum(),
                                 (int) hbrGroupMap.get(hbrServer).stream()
                                                  .filter(g -> !g.isAlreadyRecovered()).count(),
                                 groupState,
                                 hbrServer.isDecommissioned());
                        })
                        .collect(Collectors.toList());
   }

   /**
    * Per-server snapshot; the count and the queue are changed by the strategy while it assigns
    * groups.
    */
   public static class HbrReplicationsState {

      private final UUID hbrServerUuid;
      private final String hbrServerMoid;
      private double totalAvgHbrLwd;
      /**
       * Compared and updated by the strategy to decide which server gives up or receives groups.
       */
      private int replicationsCount;
      /**
       * Returned directly, not copied, so the strategy's poll and add calls change this state.
       */
      private final PriorityQueue<GroupState> groupStateQueue;
      /**
       * Taken from the server's decommissioned flag; disabled servers are emptied and never
       * receive groups.
       */
      private final boolean isDisabled;


      public HbrReplicationsState(UUID hbrServerUuid, String hbrServerMoid, double totalAvgHbrLwd,
            int replicationsCount, PriorityQueue<GroupState> groupStateQueue, boolean isDisabled) {
         this.hbrServerUuid = hbrServerUuid;
         this.hbrServerMoid = hbrServerMoid;
         this.totalAvgHbrLwd = totalAvgHbrLwd;
         this.replicationsCount = replicationsCount;
         this.groupStateQueue = groupStateQueue;
         this.isDisabled = isDisabled;
      }

      public UUID getHbrServerUuid() {
         return hbrServerUuid;
      }

      public String getHbrServerMoid() {
         return hbrServerMoid;
      }

      public double getTotalAvgHbrLwd() {
         return totalAvgHbrLwd;
      }

      public void setTotalAvgHbrLwd(double totalAvgHbrLwd) {
         this.totalAvgHbrLwd = totalAvgHbrLwd;
      }

      public int getReplicationsCount() {
         return replicationsCount;
      }

      public void setReplicationsCount(int replicationsCount) {
         this.replicationsCount = replicationsCount;
      }

      public PriorityQueue<GroupState> getGroupStateQueue() {
         return groupStateQueue;
      }

      public boolean isDisabled() {
         return isDisabled;
      }

      /**
       * Equality and hash use only the server moid, which lets the strategy's removeAll drop the
       * disabled entries from its copy of the list.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         HbrReplicationsState that = (HbrReplicationsState) o;
         return Objects.equals(hbrServerMoid, that.hbrServerMoid);
      }

      @Override
      public int hashCode() {
         return Objects.hash(hbrServerMoid);
      }
   }

   /**
    * One group's placement: where it is now, where it should go, and its average LWD traffic used
    * for ordering.
    */
   public static class GroupState implements Comparable<GroupState> {

      private final String groupMoid;
      private final String currentHbrServerMoid;
      private String newHbrServerMoid;
      private final double averageLwd;


      public GroupState(String groupMoid, String currentHbrServerMoid, String newHbrServerMoid, double averageLwd) {
         this.groupMoid = groupMoid;
         this.currentHbrServerMoid = currentHbrServerMoid;
         this.newHbrServerMoid = newHbrServerMoid;
         this.averageLwd = averageLwd;
      }

      public String getGroupMoid() {
         return groupMoid;
      }

      public String getCurrentHbrServerMoid() {
         return currentHbrServerMoid;
      }

      public String getNewHbrServerMoid() {
         return newHbrServerMoid;
      }

      public void setNewHbrServerMoid(String newHbrServerMoid) {
         this.newHbrServerMoid = newHbrServerMoid;
      }

      public double getAverageLwd() {
         return averageLwd;
      }

      @Override
      public int compareTo(GroupState o) {
         return Double.compare(this.averageLwd, o.averageLwd);
      }
   }
}
