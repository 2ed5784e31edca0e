/*
 * Tests ReplicationCountStrategy, which evens out the number of replication groups across enabled
 * HBR servers and moves every group off disabled servers. Each server state is built with a
 * priority queue of group states, which are also gathered in allGroups so the tests can see each
 * group's chosen new server. The tests cover draining a disabled server, splitting an overload, no
 * enabled server, and no groups at all.
 */
package com.vmware.hms.hbr.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.hms.hbr.loadbalancer.HbrReplicationsStateProvider.GroupState;
import com.vmware.hms.hbr.loadbalancer.HbrReplicationsStateProvider.HbrReplicationsState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ReplicationCountStrategyTest {

   /**
    * Collects every group state built by server(), across all servers of a test, so the assertions
    * can check where each group is sent.
    */
   private final List<GroupState> allGroups = new ArrayList<>();

   /**
    * Builds groups named moid-g0, moid-g1 and so on, with the server's moid as current server, and
    * a state whose replication count equals the number of groups.
    */
   private HbrReplicationsState server(String moid, int groups, boolean disabled) {
      PriorityQueue<GroupState> queue = new PriorityQueue<>();
      for (int i = 0; i < groups; i++) {
         GroupState g = new GroupState(moid + "-g" + i, moid, null, i);
         queue.add(g);
         allGroups.add(g);
      }
      return new HbrReplicationsState(UUID.randomUUID(), moid, 0, groups, queue, disabled);
   }

   private static HbrReplicationsState byMoid(List<HbrReplicationsState> states, String moid) {
      return states.stream().filter(s -> s.getHbrServerMoid().equals(moid)).findFirst()
            .orElseThrow(() -> new AssertionError(moid + " missing"));
   }

   @Test
   void groupsOfDisabledServerGoToTheLeastLoadedEnabledOnes() {
      HbrReplicationsState a = server("hbr-a", 3, false);
      HbrReplicationsState b = server("hbr-b", 1, false);
      HbrReplicationsState c = server("hbr-c", 2, true);

      List<HbrReplicationsState> result =
            new ReplicationCountStrategy().getRebalanceRecommendations(new ArrayList<>(Arrays.asList(a, b, c)));

      // Totals are 3, 1 and 2; the result holds only the two enabled servers, and c's two groups
      // bring b from 1 to 3, evening both at 3.
      assertEquals(2, result.size());
      assertEquals(3, byMoid(result, "hbr-a").getReplicationsCount());
      assertEquals(3, byMoid(result, "hbr-b").getReplicationsCount());
      for (GroupState g : allGroups) {
         if (g.getCurrentHbrServerMoid().equals("hbr-c")) {
            // Both of c's groups go to hbr-b, which stays below hbr-a's 3 after the first move (2
            // against 3).
            assertEquals("hbr-b", g.getNewHbrServerMoid());
         }
      }
   }

   @Test
   void overloadedServerGivesItsExcessAway() {
      HbrReplicationsState a = server("hbr-a", 4, false);
      HbrReplicationsState b = server("hbr-b", 0, false);

      new ReplicationCountStrategy().getRebalanceRecommendations(new ArrayList<>(Arrays.asList(a, b)));

      // 4 and 0 are split 2 and 2: the two moved groups join b's queue and are marked for hbr-b.
      assertEquals(2, a.getReplicationsCount());
      assertEquals(2, b.getReplicationsCount());
      assertEquals(2, b.getGroupStateQueue().size());
      b.getGroupStateQueue().forEach(g -> assertEquals("hbr-b", g.getNewHbrServerMoid()));
   }

   @Test
   void groupsOnlyOnDisabledServersCannotBeRebalanced() {
      List<HbrReplicationsState> states = new ArrayList<>(Arrays.asList(server("hbr-c", 2, true)));

      // Groups exist, but every server is disabled, so there is nowhere to put them and the
      // strategy throws.
      assertThrows(IllegalStateException.class,
            () -> new ReplicationCountStrategy().getRebalanceRecommendations(states));
   }

   @Test
   void withoutGroupsNothingChanges() {
      List<HbrReplicationsState> states = new ArrayList<>(Arrays.asList(server("hbr-a", 0, false), server("hbr-b", 0, true)));

      // With no groups anywhere, the same list instance is returned, not a copy.
      assertSame(states, new ReplicationCountStrategy().getRebalanceRecommendations(states));
   }
}
