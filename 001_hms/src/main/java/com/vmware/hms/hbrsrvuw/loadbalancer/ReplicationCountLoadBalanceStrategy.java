/*
 * Recommends a placement of scale-out secondary groups onto Hbrsrvuw servers, balancing only the
 * number of groups per server. getRecommendations loads an in-memory graph of Hbrsrvuw and Group
 * objects, then runs three passes in a fixed order: greedy initial assignment, rebalancing from
 * the fullest server, and pairwise swaps back to initial servers. Every pass changes the same
 * Hbrsrvuw.groups lists and Group.hbrsrvuw fields, so each pass works on the result of the one
 * before. Groups with no eligible server are left out of the returned lists.
 */
package com.vmware.hms.hbrsrvuw.loadbalancer;

import com.vmware.hms.db.repository.SecondaryGroupRepository;
import com.vmware.hms.hbr.HbrService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

// Attempts to quickly reach balanced assignment of all Groups to Hbrs that has minimal replications count with no regard of different replication size.
// A Group whose initialHbr is still eligible is kept on it if rebalanceBrokenOnly is set or its hbrsrvChangeTime
// is less than moveHealthyReplicationsDelaySec ago.
@Configurable
public class ReplicationCountLoadBalanceStrategy implements HbrsrvuwLoadBalanceStrategy {
   private static final Logger LOG = LoggerFactory.getLogger(ReplicationCountLoadBalanceStrategy.class);
   /**
    * Stands for "no current server". It is compared by identity in swapToInitialHbrsrvuw, and it
    * only enters the map when some loaded group has no Hbr server.
    */
   private final Hbrsrvuw NULL_HBRSRVUW = new Hbrsrvuw("null");

   @Autowired
   private SecondaryGroupRepository secondaryGroupRepository;
   @Autowired
   private HbrService hbrService;

   private final long moveHealthyReplicationsDelaySec;
   private final boolean rebalanceBrokenOnly;

   ReplicationCountLoadBalanceStrategy(boolean rebalanceBrokenOnly, long moveHealthyReplicationsDelaySec) {
      this.rebalanceBrokenOnly = rebalanceBrokenOnly;
      this.moveHealthyReplicationsDelaySec = moveHealthyReplicationsDelaySec;
   }

   @Override
   public List<Hbrsrvuw> getRecommendations() {
      // Also adds servers that are only eligible and hold no groups, so the later passes can give
      // groups to them.
      List<Hbrsrvuw> hbrsrvuws = loadCurrentState();
      LOG.debug("Initial: " + hbrsrvuws);
      hbrsrvuws = initialAssignment(hbrsrvuws);
      hbrsrvuws = rebalance(hbrsrvuws);
      hbrsrvuws = swapToInitialHbrsrvuw(hbrsrvuws);
      LOG.debug("Rebalanced: " + hbrsrvuws);
      return hbrsrvuws;
   }

   /**
    * Groups with the fewest choices pick first, so groups limited to one server are not crowded
    * out by flexible ones. Collections.min keeps the first of equal sizes, and initialHbr wins
    * ties: with eligible A and B both holding 2 groups and initialHbr B, the group goes to B.
    */
   private List<Hbrsrvuw> initialAssignment(List<Hbrsrvuw> hbrsrvuws) {
      // Groups with the fewest eligible Hbrs are placed first
      List<Group> groups = hbrsrvuws.stream()
            .flatMap(hbr -> hbr.groups.stream())
            .sorted(Comparator.comparingInt(a -> a.eligibleHbrs.size()))
            .collect(toList());
      // All lists are emptied before assignment, so a group skipped at the next check ends up on
      // no server.
      hbrsrvuws.forEach(hbr -> hbr.groups.clear());
      for (Group group : groups) {
         if (group.eligibleHbrs.isEmpty()) {
            continue;
         }
         // Move to the Hbr with lower number of groups assigned.
         Hbrsrvuw minGroupsHbrsrvuw = Collections.min(group.eligibleHbrs, Comparator.comparingInt(h -> h.groups.size()));
         // Let's prefer initialHbr if not worse than minGroupsHbrsrvuw
         if (group.eligibleHbrs.contains(group.initialHbr) && group.initialHbr.groups.size() <= minGroupsHbrsrvuw.groups.size()) {
            minGroupsHbrsrvuw = group.initialHbr;
         }
         minGroupsHbrsrvuw.groups.add(group);
         group.hbrsrvuw = minGroupsHbrsrvuw;
      }
      return hbrsrvuws;
   }

   /**
    * Ties between equally full servers are broken by list order, which follows HashMap iteration
    * order. The loop stops once every server has been visited without a move.
    */
   private List<Hbrsrvuw> rebalance(List<Hbrsrvuw> hbrsrvuws) {
      // Move groups from hosts with max count to alternate eligible hosts with lower groups count as long all Hbrs are balanced or try restart with another Hbr
      Set<Hbrsrvuw> visited = new HashSet<>();
      for ( ; ; ) {
         Hbrsrvuw hbrsrvuwMax = null;
         for (Hbrsrvuw hbrsrvuw : hbrsrvuws) {
            if (!visited.contains(hbrsrvuw) && (hbrsrvuwMax == null || hbrsrvuw.groups.size() > hbrsrvuwMax.groups.size())) {
               hbrsrvuwMax = hbrsrvuw;
            }
         }
         if (hbrsrvuwMax == null) {
            return hbrsrvuws;
         } else {
            visited.add(hbrsrvuwMax);
         }
         for ( ; ; ) {
            // Try to find movable group which can be moved to Hbr with lower group counters.
            Group groupToMove = null;
            Hbrsrvuw newHbrsrvuw = null;
            search: for (Group group : hbrsrvuwMax.groups) {
               for (Hbrsrvuw eligibleHbrsrvuw : group.eligibleHbrs) {
                  // A move needs a difference of at least 2. With a max of 5 and a target of 3,
                  // both end at 4; a target of 4 is not used, because 4 and 5 would only swap
                  // roles. Each move lowers the sum of squared counts by 2(m - t - 1), which is at
                  // least 2, so the loop cannot run forever.
                  if (hbrsrvuwMax != eligibleHbrsrvuw && eligibleHbrsrvuw.groups.size() + 1 < hbrsrvuwMax.groups.size()) {
                     groupToMove = group;
                     newHbrsrvuw = eligibleHbrsrvuw;
                     break search;
                  }
               }
            }
            if (groupToMove == null) {
               // Nothing found for hbrsrvuwMax. Try select next with max groups and see if something can be cooked
               break;
            }
            groupToMove.moveToHbrsrvuw(newHbrsrvuw);
            // The move changed the counts, so servers passed over earlier might now allow a move
            // and are checked again.
            visited.clear();
         }
      }
   }

   /**
    * Each swap exchanges two groups between two servers, so every server keeps its group count and
    * the balance from rebalance is kept.
    */
   private List<Hbrsrvuw> swapToInitialHbrsrvuw(List<Hbrsrvuw> hbrsrvuws) {
      // Let's revert some groups to initial HBR by swapping them with a group placed there that is eligible for the other HBR
      List<Group> groups = hbrsrvuws.stream()
            .flatMap(hbrsrvuw -> hbrsrvuw.groups.stream())
            .collect(toList());
      loop: for (Group group : groups) {
         // Only groups that left their initial server, and could still run there, are candidates.
         if (group.initialHbr != NULL_HBRSRVUW && group.hbrsrvuw != group.initialHbr && group.eligibleHbrs.contains(group.initialHbr)) {
            for (Group groupToSwap : group.initialHbr.groups) {
               if (group != groupToSwap
                     && groupToSwap.hbrsrvuw != groupToSwap.initialHbr
                     && groupToSwap.hbrsrvuw == group.initialHbr
                     && groupToSwap.eligibleHbrs.contains(group.hbrsrvuw)) {
                  Hbrsrvuw currentHbrsrvuw = group.hbrsrvuw;
                  group.moveToHbrsrvuw(group.initialHbr);
                  groupToSwap.moveToHbrsrvuw(currentHbrsrvuw);
                  continue loop;
               }
            }
         }
      }
      return hbrsrvuws;
   }

   @Transactional(readOnly = true)
   List<Hbrsrvuw> loadCurrentState() {
      // Keyed by server mo value, so a group's current server and its eligible entries are the
      // same object; the identity checks in the passes rely on this.
      Map<String, Hbrsrvuw> hbrMap = new HashMap<>();
      secondaryGroupRepository.list().stream()
            .filter(g -> g.isScaleOut()
                  && HbrsrvuwLoadBalanceWorkflow.rebalancerFilter.test(g)
                  && (g.getHbrServer() == null || g.getHbrServer().isConnected() || g.getHbrServer().isDecommissioned()))
            .forEach(group -> {
               String sourceHbrMoId = group.getHbrServer() == null ? null : group.getHbrServer().getMoValue();
               if (sourceHbrMoId == null) {
                  hbrMap.put(NULL_HBRSRVUW.id, NULL_HBRSRVUW);
               }
               Hbrsrvuw groupHbrsrvuw = sourceHbrMoId == null ? NULL_HBRSRVUW : hbrMap.computeIfAbsent(sourceHbrMoId, Hbrsrvuw::new);

               Group g = new Group(group.getMoValue());
               g.initialHbr = groupHbrsrvuw;
               g.hbrsrvuw = groupHbrsrvuw;
               groupHbrsrvuw.groups.add(g);
               g.eligibleHbrs = hbrService.findHbrsrvuws(group.getTargetDatastores(), null)
                     .stream()
                     .map(hbr -> hbrMap.computeIfAbsent(hbr.getMoValue(), Hbrsrvuw::new))
                     .collect(toSet());
               boolean containsInitialHbrsrvuw = g.eligibleHbrs.contains(g.initialHbr);
               g.priority = containsInitialHbrsrvuw ? 1 : 0;
               // Pin the group to its initial Hbr when only broken groups are rebalanced or its last change is too recent
               if ( containsInitialHbrsrvuw
                    && (rebalanceBrokenOnly
                        || (group.getHbrsrvChangeTime() != null && LocalDateTime.now().isBefore(group.getHbrsrvChangeTime().plusSeconds(moveHealthyReplicationsDelaySec)))) ) {
                  g.eligibleHbrs.clear();
                  g.eligibleHbrs.add(g.initialHbr);
               }
            });
      return new ArrayList<>(hbrMap.values());
   }
}
