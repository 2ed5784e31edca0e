/*
 * Abstract base for group events. It swaps argument order for the superclass: groupType goes first
 * and groupMoid becomes the source id, followed by the version, a fixed null, the destination site
 * and the partition. toString(sb) appends the group moid after the superclass text.
 */
package com.vmware.hms.event;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class GroupUpdatedEvent extends AbstractEvent<String> {
   private static final long serialVersionUID = 1L;

   @Deprecated
   public GroupUpdatedEvent() {
   }

   public GroupUpdatedEvent(String groupMoid, String groupType, Long groupVersion,
         String destinationSiteId, String destinationEventPartitionId) {
      super(groupType, groupMoid, groupVersion, null, destinationSiteId, destinationEventPartitionId);
   }

   @JsonIgnore
   public String getGroupMoid() {
      return getSourceId();
   }

   @Override
   protected String toString(StringBuilder sb) {
      super.toString(sb);
      sb.append("; groupMoid: ").append(getSourceId());
      return sb.toString();
   }
}
