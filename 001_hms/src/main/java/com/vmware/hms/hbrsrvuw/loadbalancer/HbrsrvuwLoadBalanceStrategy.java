/*
 * A way to place scale-out secondary groups onto Hbrsrvuw servers. A strategy returns the servers
 * with the groups it recommends for each; a group records the server it started on (initialHbr),
 * the one it is recommended for (hbrsrvuw), the servers it may run on and a priority that orders
 * the moves. Servers and groups are compared by identity: the strategy builds one object per
 * server and group.
 */
package com.vmware.hms.hbrsrvuw.loadbalancer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface HbrsrvuwLoadBalanceStrategy {

   /**
    * @return every known server with the groups recommended for it
    */
   List<Hbrsrvuw> getRecommendations();

   /**
    * A replication server and the groups placed on it.
    */
   class Hbrsrvuw {
      /** Managed object id of the server. */
      public final String id;
      /** Groups currently placed on this server. */
      public final List<Group> groups = new ArrayList<>();

      public Hbrsrvuw(String id) {
         this.id = id;
      }

      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder("Hbrsrvuw[").append(id).append(": ");
         for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
               sb.append(", ");
            }
            sb.append(groups.get(i).id);
         }
         return sb.append(']').toString();
      }
   }

   /**
    * A replication group and the servers it may be placed on.
    */
   class Group {
      /** Managed object id of the group. */
      public final String id;
      /** Server the group is on before balancing. */
      public Hbrsrvuw initialHbr;
      /** Server recommended for the group. */
      public Hbrsrvuw hbrsrvuw;
      /** Servers the group may be placed on. */
      public Set<Hbrsrvuw> eligibleHbrs = new HashSet<>();
      /** Moves are requested in ascending priority. */
      public int priority;

      public Group(String id) {
         this.id = id;
      }

      /**
       * Takes the group off its current server's list and puts it on the given server.
       */
      public void moveToHbrsrvuw(Hbrsrvuw target) {
         if (hbrsrvuw != null) {
            hbrsrvuw.groups.remove(this);
         }
         target.groups.add(this);
         hbrsrvuw = target;
      }

      @Override
      public String toString() {
         return "Group[" + id + ": " + (initialHbr == null ? null : initialHbr.id) + " -> "
               + (hbrsrvuw == null ? null : hbrsrvuw.id) + ", priority " + priority + "]";
      }
   }
}
