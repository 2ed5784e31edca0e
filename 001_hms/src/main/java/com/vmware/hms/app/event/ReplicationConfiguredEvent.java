/*
 * Published inside the server when the replication of a group has been configured; carries the
 * group's managed object id.
 */
package com.vmware.hms.app.event;

public class ReplicationConfiguredEvent {

   private final String groupId;

   public ReplicationConfiguredEvent(String groupId) {
      this.groupId = groupId;
   }

   public String getGroupId() {
      return groupId;
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[" + groupId + "]";
   }
}
