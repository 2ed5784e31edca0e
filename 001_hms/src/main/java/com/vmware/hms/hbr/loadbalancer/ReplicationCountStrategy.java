/*
 * Reassigns groups so that each enabled replication server ends up near the average replication
 * count. The states from HbrReplicationsStateProvider are mutated in place: groups are taken from
 * disabled servers and from enabled servers above the average, then each is handed to the enabled
 * server that currently has the fewest replications. The new target is recorded in the group's
 * GroupState. Only enabled servers are returned, so the caller sees every group that was assigned
 * to them.
 */
package com.vmware.hms.hbr.loadbalancer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.stream.Collectors;

/**
 * Equally distribute replications based on replication count per HBR Server.
 * First check if some of the HBR servers is disabled. If so, distribute replications from them among the rest.
 * Then distribute evenly between all the registered servers, using the average HBR Server load as base for distribution.
 */
public class ReplicationCountStrategy implements HbrLoadBalanceWorkflow.Strategy {

   @Override
   public List<HbrReplicationsStateProvider.HbrReplicationsState> getRebalanceRecommendations(
         List<HbrReplicationsStateProvider.HbrReplicationsState> replicationsStates) {

      // An empty input also matches, so having no servers at all returns early before the average
      // divides by zero.
      boolean hasNoGroups = replicationsStates.stream()
                                      .allMatch(hbr -> hbr.getGroupStateQueue().isEmpty());

      if (hasNoGroups) {
         return replicationsStates;
      }

      // distribute all the replications from disabled servers among enabled ones
      List<HbrReplicationsStateProvider.HbrReplicationsState> hbrRecommendationDisabled = replicationsStates.stream()
                                                                    .filter(HbrReplicationsStateProvider.HbrReplicationsState::isDisabled)
                                                                    .collect(Collectors.toList());

      // removeAll relies on HbrReplicationsState equality by moid.
      List<HbrReplicationsStateProvider.HbrReplicationsState> hbrRecommendationEnabled = new ArrayList<>(replicationsStates);
      hbrRecommendationEnabled.removeAll(hbrRecommendationDisabled);

      if (!hbrRecommendationDisabled.isEmpty() && hbrRecommendationEnabled.isEmpty()) {
         throw new IllegalStateException("Cannot perform rebalancing since there are no enabled HBR servers registered.");
      }

      // Replications on disabled servers count toward the total, but only enabled servers divide
      // it: enabled counts 10 and 4 with a disabled count of 6 give 20 / 2 = 10.
      int replicationsPerHbr = calculateAverageReplicationsPerHbr(replicationsStates);

      // disabled servers are emptied up first
      List<HbrReplicationsStateProvider.GroupState> groupsToMove = hbrRecommendationDisabled.stream()
             .flatMap(hbr -> hbr.getGroupStateQueue().stream())
             .collect(Collectors.toList());

      // if HBR server has more replications than average take the excess from it
      hbrRecommendationEnabled.sort(Comparator.comparingInt(HbrReplicationsStateProvider.HbrReplicationsState::getReplicationsCount)
                                             .reversed());

      // The list is sorted by descending count, so the first server at or below the average ends
      // the scan.
      for (HbrReplicationsStateProvider.HbrReplicationsState hbr : hbrRecommendationEnabled) {
         if (hbr.getReplicationsCount() <= replicationsPerHbr) {
            break;
         }

         int groupsCount = hbr.getReplicationsCount() - replicationsPerHbr;
         for (int i = 0; i < groupsCount; i++) {
            // poll takes the group with the highest average LWD first.
            HbrReplicationsStateProvider.GroupState movedGroup = hbr.getGroupStateQueue().poll();
            // the count may include groups that are not eligible for rebalancing
            if (movedGroup == null) {
               break;
            }
            groupsToMove.add(movedGroup);
            hbr.setReplicationsCount(hbr.getReplicationsCount() - 1);
         }
      }

      // hereinafter distribute all groups from overloaded servers and disabled servers,
      // each one to the enabled server with the fewest replications
      PriorityQueue<HbrReplicationsStateProvider.HbrReplicationsState> hbrEnabledQueue =
            hbrRecommendationEnabled.stream()
                                    .collect(Collectors.toCollection(
                                          () -> new PriorityQueue<>(
                                                hbrRecommendationEnabled.size(),
                                                Comparator.comparingInt(HbrReplicationsStateProvider.HbrReplicationsState::getReplicationsCount)
                                          ))
                                    );

      // Each server is polled and then re-added so that the heap reorders it after its count
      // changes; in the example above, all six disabled groups go to the server with 4, leaving
      // both servers at 10.
      for (HbrReplicationsStateProvider.GroupState group : groupsToMove) {
         HbrReplicationsStateProvider.HbrReplicationsState hbr = hbrEnabledQueue.poll();
         hbr.getGroupStateQueue().add(group);
         hbr.setReplicationsCount(hbr.getReplicationsCount() + 1);
         group.setNewHbrServerMoid(hbr.getHbrServerMoid());
         hbrEnabledQueue.add(hbr);
      }

      // Disabled servers are left out of the result even though their own queues still list the
      // groups that were moved away.
      return hbrRecommendationEnabled;
   }

   /**
    * Integer division rounds down, so a total of 11 over 2 enabled servers gives an average of 5.
    */
   private int calculateAverageReplicationsPerHbr(List<HbrReplicationsStateProvider.HbrReplicationsState> hbrRecommendations) {
      return (int) (hbrRecommendations.stream()
                                      .mapToInt(HbrReplicationsStateProvider.HbrReplicationsState::getReplicationsCount)
                                      .sum()
            / hbrRecommendations.stream()
                                .filter(hbr -> !hbr.isDisabled()).count());
   }

}
