/*
 * Tests the replication-count load balancer against a placement built in memory rather than one
 * loaded from storage. Each test creates Hbrsrvuw servers and uses `place` to tie each group to
 * its current server and to the servers it may use. It passes the server list to GivenState and
 * calls getRecommendations. It then checks each group's hbrsrvuw field and each server's groups
 * list. Several assertions read the objects passed in rather than the returned list, so they pass
 * only if the strategy updates those same instances.
 */
package com.vmware.hms.hbrsrvuw.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.hms.hbrsrvuw.loadbalancer.HbrsrvuwLoadBalanceStrategy.Group;
import com.vmware.hms.hbrsrvuw.loadbalancer.HbrsrvuwLoadBalanceStrategy.Hbrsrvuw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReplicationCountLoadBalanceStrategyTest {

   /** Strategy working on a given placement instead of the database. */
   static class GivenState extends ReplicationCountLoadBalanceStrategy {
      /**
       * Returned unchanged by loadCurrentState, so the strategy works on the test's own server and
       * group objects.
       */
      private final List<Hbrsrvuw> state;

      GivenState(List<Hbrsrvuw> state) {
         // The constructor arguments are the same for every test; only the loaded state differs.
         super(false, 0);
         this.state = state;
      }

      @Override
      List<Hbrsrvuw> loadCurrentState() {
         return state;
      }
   }

   private static Group place(String id, Hbrsrvuw current, Hbrsrvuw... eligible) {
      Group g = new Group(id);
      // Both the initial and the current server start as `current`, so a move shows up as hbrsrvuw
      // differing from initialHbr.
      g.initialHbr = current;
      g.hbrsrvuw = current;
      // With no eligible servers given, the set is empty; the orphan test relies on this.
      g.eligibleHbrs = new HashSet<>(Arrays.asList(eligible));
      // Adding the group to its server's list makes that server's count include it before
      // balancing starts.
      current.groups.add(g);
      return g;
   }

   /**
    * Matches by identity, not equals, so it proves the very same server object is in the result;
    * otherwise it fails with the server's id.
    */
   private static Hbrsrvuw find(List<Hbrsrvuw> result, Hbrsrvuw server) {
      for (Hbrsrvuw h : result) {
         if (h == server) {
            return h;
         }
      }
      throw new AssertionError(server.id + " missing from the recommendation");
   }

   @Test
   void groupsOfOneServerAreSpreadEvenly() {
      Hbrsrvuw a = new Hbrsrvuw("hbr-a");
      Hbrsrvuw b = new Hbrsrvuw("hbr-b");
      // Four groups start on a, and each may use a or b, so an even spread gives 2 and 2.
      for (int i = 0; i < 4; i++) {
         place("g" + i, a, a, b);
      }

      List<Hbrsrvuw> result = new GivenState(new ArrayList<>(Arrays.asList(a, b))).getRecommendations();

      assertEquals(2, find(result, a).groups.size());
      assertEquals(2, find(result, b).groups.size());
      // Every group now on b was moved there: its current server is b while its initial server is
      // still a.
      for (Group g : b.groups) {
         assertSame(b, g.hbrsrvuw);
         assertSame(a, g.initialHbr);
      }
   }

   @Test
   void groupsLimitedToOneServerStayAndFlexibleOnesMove() {
      Hbrsrvuw a = new Hbrsrvuw("hbr-a");
      Hbrsrvuw b = new Hbrsrvuw("hbr-b");
      // The two pinned groups may only use a, so a starts with 3 and b with 0; only the flexible
      // group can move, which gives 2 and 1.
      Group pinned1 = place("pinned1", a, a);
      Group pinned2 = place("pinned2", a, a);
      Group flexible = place("flexible", a, a, b);

      new GivenState(new ArrayList<>(Arrays.asList(a, b))).getRecommendations();

      assertSame(a, pinned1.hbrsrvuw);
      assertSame(a, pinned2.hbrsrvuw);
      assertSame(b, flexible.hbrsrvuw);
      assertEquals(Arrays.asList(flexible), b.groups);
   }

   @Test
   void groupWithNoEligibleServerIsLeftOut() {
      Hbrsrvuw a = new Hbrsrvuw("hbr-a");
      // No eligible server is passed, so this group has nowhere it may go.
      Group orphan = place("orphan", a);
      Group kept = place("kept", a, a);

      List<Hbrsrvuw> result = new GivenState(new ArrayList<>(Arrays.asList(a))).getRecommendations();

      assertTrue(find(result, a).groups.contains(kept));
      assertTrue(!find(result, a).groups.contains(orphan));
   }

   @Test
   void balancedPlacementKeepsGroupsOnTheirServers() {
      Hbrsrvuw a = new Hbrsrvuw("hbr-a");
      Hbrsrvuw b = new Hbrsrvuw("hbr-b");
      // One group on each server is already 1 and 1, so the balancer has no reason to move either.
      Group onA = place("on-a", a, a, b);
      Group onB = place("on-b", b, a, b);

      new GivenState(new ArrayList<>(Arrays.asList(a, b))).getRecommendations();

      assertSame(a, onA.hbrsrvuw);
      assertSame(b, onB.hbrsrvuw);
   }
}
